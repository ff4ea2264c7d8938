/*
 * Edits an LJPoll: a question field plus an answers panel whose children depend on the poll type,
 * and returns the edited poll to the caller in the result intent. For types 0 to 2 the panel holds
 * answer lines followed by an add-answer line and a save button, which are kept as its last two
 * children. For types 3 and 4, child 0 is a settings view followed by a save button.
 * layoutFromObject and setAnswersPanel build the panel from mPoll, checkInput validates it, and
 * saveToObject reads the views back into mPoll, so all of them rely on that child order. mPoll
 * survives configuration changes through the retained instance, and mDataChanged, set by the text
 * watcher and the properties dialog, decides whether Back asks before discarding.
 */
package com.rennevo.ljclient.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.rennevo.ljclient.Preferences;
import com.rennevo.ljclient.objects.LJPoll;
import com.galrirex.client.R;

public class EditPollActivity extends Activity 
implements View.OnClickListener, TextWatcher{
	private final String LOG_TAG = getClass().getSimpleName();
	
	/**
	 * Option menu item ids, dispatched in onOptionsItemSelected.
	 */
	private static final int MENU_OK = 1;
	private static final int MENU_PROPERTIES = 2;
	
	/**
	 * Ids passed to showDialog and dispatched in onCreateDialog.
	 */
	private static final int POLL_PROPERTIES_DIALOG = 1;
	private static final int CONFIRM_DISCARD_DIALOG = 2;
	
	/**
	 * Fixed view ids for the add-answer field and for the save button built in addSaveButton.
	 * onClick dispatches on them, and nextId skips both values so generated ids never equal them.
	 */
	private static final int ADD_ANSWER_VIEW_ID = 123;
	private static final int SAVE_BUTTON_VIEW_ID = 124;
	
	private LayoutInflater mInflater=null;
	/**
	 * The poll being edited. saveToObject writes the views back into this same object and returns
	 * it.
	 */
	private LJPoll mPoll;	
	private EditText mQuestionText;
	/**
	 * Answer lines are read by child index, so for a choice poll the last two children must stay
	 * the add-answer line and the save button.
	 */
	private LinearLayout mAnswersPanel;
	private Button mSaveButton;
	
	/**
	 * Static, so shared by all instances. setupViews resets it to 0 on each creation, and nextId
	 * draws ids from it.
	 */
	private static int id_counter;	
	/**
	 * Set by afterTextChanged and by the properties dialog. onCreate restores it from the saved
	 * state after the layout is filled.
	 */
	private boolean mDataChanged=false;
	
	/**
	 * Tag of each answer line, giving saveToObject, checkInput and checkEmptyStrings the line's
	 * EditText by child index. The add-answer line carries no tag.
	 */
	private class ViewHolder
	{
		public EditText mAnswer;
	}
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        Preferences.setContextLanguage(this);
        
        Log.v(LOG_TAG, "OnCreate");
        
        // Window features have to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_poll_scrieen);
        // Used by addAnswer and addAnswerButton to inflate answer lines.
        mInflater = LayoutInflater.from(this);

        setupViews();
        
        // Filling the fields in layoutFromObject fires the TextWatcher, so the flag is set
        // only after the views are populated, from the saved state if there is one.
        mDataChanged = savedInstanceState != null && savedInstanceState.getBoolean("mDataChanged");
    }   
    
    private void setupViews()
    {
        mQuestionText = (EditText) findViewById(R.id.text_question);
        mAnswersPanel = (LinearLayout) findViewById(R.id.answers_panel);     
        // Typing in the question marks the poll as changed through afterTextChanged.
        mQuestionText.addTextChangedListener(this);

        mSaveButton = (Button) findViewById(R.id.button_save);
        // The layout's own save button. onClick treats it like SAVE_BUTTON_VIEW_ID.
        mSaveButton.setOnClickListener(this);
        
    	//Data
        id_counter = 0;
        // Non-null only after a configuration change, when it is the poll returned by
        // onRetainNonConfigurationInstance with the user's edits. On first start the poll is read
        // from the launching intent.
        Object data = getLastNonConfigurationInstance();
        if (data == null)
        {
        	mPoll = new LJPoll(getIntent());
        }
        else
        {
        	mPoll = (LJPoll) data;
        }  
        
        // Rebuilds the question and the answers panel from the poll. Its setText calls fire the
        // text watcher, whose flag onCreate then overrides.
        layoutFromObject(mPoll);
        
        mQuestionText.requestFocus();
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	boolean result;
    	
		// Asks before discarding only when something changed and checkEmptyStrings finds some
		// input. If every field is blank, Back falls through to the default handling without a
		// prompt. Returning true consumes the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mDataChanged && checkEmptyStrings())
		{
			Log.d(LOG_TAG, "Poll data has changed");
			showDialog(CONFIRM_DISCARD_DIALOG);
			result = true;
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}   
		
        return result;
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() 
    {
        try
        {
            // saveToObject parses the type 3 and 4 number fields with Integer.valueOf, which
            // throws NumberFormatException on blank or non-numeric text. The question is set
            // before parsing, so in that case mPoll has the new question but its previous numeric
            // settings.
            return saveToObject();
        }
        catch (NumberFormatException e)
        {
            return mPoll;
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // onCreate reads this back after refilling the views, so a rotation keeps the
        // unsaved-changes prompt.
        outState.putBoolean("mDataChanged", mDataChanged);
    }
    
    /**
     * Настраивает layout в соответствии с полученным объектом
     * @param poll
     */
    private void layoutFromObject(LJPoll poll)
    {    	
        // A null question leaves the field as inflated.
        if (poll.getQuestion() != null)
        {
        	mQuestionText.setText(poll.getQuestion());
        }
        
        // Types 0 to 2 are choice polls. The add-answer line and the save button are added first
        // because addAnswer inserts each line two places from the end, keeping the answers ahead
        // of them in order.
        if (poll.getPollType() < 3)
        {
        	// Опрос с выбором ответа
            mAnswersPanel.removeAllViews();
            addAnswerButton();
            addSaveButton();
            
            for (String answer: poll.getAnswers())
            {
            	addAnswer(answer);
            }
            
            // Пустые answers. mPoll.getAnswers().size()=0
            if (poll.getAnswers().size() == 0)
            {
            	// по умолчанию добавляем 2 пустых answer лайн.
            	addAnswer(null);
            	addAnswer(null);
            }
        }
        else
        {
            // Types 3 and 4 get a settings view filled from mPoll. setAnswersPanel adds nothing
            // for any other type, so this check still leaves a save button in the panel.
            setAnswersPanel(poll.getPollType());
            if (mAnswersPanel.getChildCount() == 0)
            {
                addSaveButton();
            }
        }
    }
    
    /**
     * сохраняет результат в объект
     * @return
     */
    private LJPoll saveToObject()
    {
    	// The question is copied for every type.
    	mPoll.setQuestion(mQuestionText.getText().toString());
    	
        if (mPoll.getPollType() < 3)
        {
        	// Опрос с выбором ответа.
        	int answer_count = mAnswersPanel.getChildCount();
        	// The list is rebuilt from scratch in panel order. With three answer lines there are
        	// five children, so indexes 0 to 2 are read. Blank lines are kept, since only
        	// checkInput rejects them.
        	mPoll.getAnswers().clear();
        	// не включая крайние - это кнопка вывода всплывающего меню AddAnswer, 
        	// и кнопка "сохранить".  
        	for (int i = 0; i < answer_count - 2; i++)
        	{
        		ViewHolder holder = (ViewHolder) mAnswersPanel.getChildAt(i).getTag(); 
        		String text = holder.mAnswer.getText().toString();
        		mPoll.addAnswer(text);
        	}
        }
        else if (mPoll.getPollType() == 3)
        {
        	// опрос с текстовым вводом - не содержит вариантов ответа, а только 
        	// два редактора - size/maxlength.        	
        	// все содержимое находится в нулевой позиции
        	View v = mAnswersPanel.getChildAt(0);
        	EditText text_size = (EditText) v.findViewById(R.id.text_size);
        	EditText text_max_len = (EditText) v.findViewById(R.id.text_max_length);
        	
        	// Blank or non-numeric text makes Integer.valueOf throw NumberFormatException, which
        	// onRetainNonConfigurationInstance catches.
        	int size = Integer.valueOf(text_size.getText().toString());
        	int max_len = Integer.valueOf(text_max_len.getText().toString());
        	
        	mPoll.setTextSize(size);
        	mPoll.setTextMaxLength(max_len);
        }
        else if (mPoll.getPollType() == 4)
        {
        	// опрос со шкалой - не содержит вариантов ответа, а только 
        	// три редактора - от, до, с шагом
        	// все содержимое находится в нулевой позиции
        	View v = mAnswersPanel.getChildAt(0);
        	EditText text_from = (EditText) v.findViewById(R.id.text_from);
        	EditText text_to = (EditText) v.findViewById(R.id.text_to);
        	EditText text_by = (EditText) v.findViewById(R.id.text_by);
        	
        	// All three values are parsed before any setter runs, so a failed parse leaves the
        	// scale settings unchanged.
        	int scale_from = Integer.valueOf(text_from.getText().toString());
        	int scale_to = Integer.valueOf(text_to.getText().toString());
        	int scale_by = Integer.valueOf(text_by.getText().toString());
        	
        	mPoll.setScaleFrom(scale_from);
        	mPoll.setScaleTo(scale_to);
        	mPoll.setScaleBy(scale_by);
        	
        }
        return mPoll;
    }
    
    /**
     * Создаёт диалог редактирования свойств опроса 
     */
    protected Dialog onCreateDialog(int id)
    {
    	
    	Dialog result;
    	
    	// These are managed dialogs: the activity calls this once per id and reuses the dialog
    	// afterwards. The spinner selections below therefore reflect mPoll as it was at first
    	// display.
    	switch (id)
    	{
    		case POLL_PROPERTIES_DIALOG:
    		{	
				LayoutInflater factory = LayoutInflater.from(this);
	            final View propertiesView = factory
	                    .inflate(R.layout.poll_preferences_dialog, null);
	        	final Spinner spinner_type = (Spinner) propertiesView.findViewById(R.id.spinner_poll_type);
	        	final Spinner spinner_whovote = (Spinner) propertiesView.findViewById(R.id.spinner_whovote);
	        	final Spinner spinner_whoview = (Spinner) propertiesView.findViewById(R.id.spinner_whoview);
				
	        	// The poll's type, who-vote and who-view codes are used directly as spinner
	        	// positions, and the OK handler stores the positions back the same way.
	        	spinner_type.setSelection(mPoll.getPollType());
	        	spinner_whovote.setSelection(mPoll.getWhoVote());
	        	spinner_whoview.setSelection(mPoll.getWhoView());

				result = new AlertDialog.Builder(this)
	            .setTitle(R.string.editpoll_view_pollproperties)
	            .setView(propertiesView)
	            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() 
	            {
	                public void onClick(DialogInterface dialog, int whichButton) 
	                {
	                	int poll_type = spinner_type.getSelectedItemPosition();
	                	int poll_whoview = spinner_whoview.getSelectedItemPosition();
	                	int poll_whovote = spinner_whovote.getSelectedItemPosition();
	                	
	                	// The panel is rebuilt when leaving the choice types for 3 or above, or
	                	// when switching from one non-choice type to another. Moving among types 0
	                	// to 2 keeps the answer lines. For example, 1 to 4 rebuilds and 0 to 2
	                	// does not, while 4 to 1 rebuilds with two empty answer lines.
	                	if ( (mPoll.getPollType() < 3) && (poll_type >= 3)
	                			||	
	                			(mPoll.getPollType() >= 3) && (poll_type != mPoll.getPollType())
	                	   )
	                	{
	                		// был опрос с ответами - сменился тип опроса,
	                		//  или
	                		// был опрос без ответов - сменился тип опроса
	                		setAnswersPanel(poll_type);
	                	}
	                	
	                	// setAnswersPanel above reads only the stored text and scale values, not
	                	// the type, so its result does not depend on this order.
	                	mPoll.setPollType(poll_type);
	                	mPoll.setWhoView(poll_whoview);
	                	mPoll.setWhoVote(poll_whovote);
	                	
	                	// Set on OK even when nothing in the dialog was changed.
	                	mDataChanged=true;
	                }
	            })

	            .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() 
	            {
	                public void onClick(DialogInterface dialog, int whichButton) 
	                {
	                    /* User clicked Cancel */
	                }
	            })
	            .create();
	            
	    		break;
    		}
    		// Yes finishes without calling setResult, so the caller gets the default
    		// RESULT_CANCELED and no poll.
    		case CONFIRM_DISCARD_DIALOG:
    		{ 
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			Resources res = getResources();

    			result = builder.setTitle(res.getString(R.string.common_confirm_discard_title))
    			.setIcon(android.R.drawable.ic_dialog_alert)
    			.setMessage(res.getString(R.string.editpoll_confirm_discard_message))
    			.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() 
    			{
    				public void onClick(DialogInterface dialog, int whichButton) {
    					finish();
    				}
    			})
    			.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() 
    			{
    				public void onClick(DialogInterface dialog, int whichButton) {
    				}
    			})
    			.create();
    			
    			break;
    		}
    		default:
    		{
    			// невесть что...
    			result = super.onCreateDialog(id);
    		}
    	}  

        return result;
    }
    
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_PROPERTIES, 0, R.string.menu_poll_properties);
		return true;
	}
	
	/**
	 * MENU_OK follows the same path as the save buttons in onClick: validate, copy the views into
	 * mPoll, and return it in the result intent. Every item returns true.
	 */
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		super.onOptionsItemSelected(item);
		
		switch (item.getItemId())
		{
			case MENU_OK:
			{
				String error_input = checkInput();
				if (error_input != null)
				{
					Toast.makeText(EditPollActivity.this, error_input, Toast.LENGTH_SHORT).show();
				}
				else
				{					
					Intent intent = new Intent();
					saveToObject().saveToIntent(intent);
					setResult(RESULT_OK, intent);
					finish();	
				}
				break;
			}
			case MENU_PROPERTIES:
			{
				showDialog(POLL_PROPERTIES_DIALOG);
				break;
			}
		}
		
		return true;
	}
    
    /**
     * добавление answerLine
     * @param answer_text - если не null, - текст answer 
     */
    private void addAnswer(String answer_text)
    {
    	// Inflating with the panel as parent but without attaching gives the line the panel's
    	// layout parameters. The line is attached below at a chosen index.
    	LinearLayout answer_line = (LinearLayout) mInflater
    	.inflate(R.layout.poll_answer_line, mAnswersPanel, false);
    	EditText answer = (EditText) answer_line.findViewById(R.id.text_answer);
    	ImageButton button = (ImageButton) answer_line.findViewById(R.id.button_remove_answer);
    	
    	// Each inflation repeats the layout's ids, so every line and its views get fresh ids from
    	// nextId. onClick relies on the remove button's id differing from the two fixed ids.
    	answer_line.setId(nextId());
    	answer.setId(nextId());
    	button.setId(nextId());
    	
    	// The watcher marks edits as changes, and setText below also fires it.
    	answer.addTextChangedListener(this);
    	button.setOnClickListener(this);
    	if (answer_text != null)
    	{
    		answer.setText(answer_text);
    	}
    	ViewHolder holder = new ViewHolder();
    	holder.mAnswer = answer;
    	answer_line.setTag(holder);
    	int count = mAnswersPanel.getChildCount();
    	
    	// Inserts two places from the end, ahead of the add-answer line and the save button, which
    	// must already be present. With two answers the panel has four children, so the new line
    	// goes to index 2.
    	mAnswersPanel.addView(answer_line, count-2);
    	answer.requestFocus();
	}
    
    /**
     * добавление "кнопки" AddAnswerButton
     */
    private void addAnswerButton()
    {
    	// Reuses the answer-line layout as a clickable row. The EditText takes no input or focus,
    	// carries ADD_ANSWER_VIEW_ID for onClick, and shows a hint instead of text.
    	LinearLayout answer_line = (LinearLayout) mInflater
    	.inflate(R.layout.poll_answer_line, mAnswersPanel, false);
    	EditText answer = (EditText) answer_line.findViewById(R.id.text_answer);
    	ImageButton button = (ImageButton) answer_line.findViewById(R.id.button_remove_answer);
  	
    	answer.setId(ADD_ANSWER_VIEW_ID);
    	answer.setText("");
    	answer.setHint(R.string.editpoll_add_answer);
    	answer.setInputType(InputType.TYPE_NULL);
    	answer.setOnClickListener(this);
    	answer.setFocusable(false);

    	// INVISIBLE rather than GONE keeps the remove button's space, so this row lines up with
    	// the answer lines.
    	button.setVisibility(View.INVISIBLE);
    	
    	// Appended last and with no tag. Callers add the save button after it.
    	mAnswersPanel.addView(answer_line);
	}
    
    /**
     * добавляет кнопку "сохранить"
     *
     */
    private void addSaveButton()
    {
    	// Created in code rather than inflated. Its fixed id routes clicks to the save branch of
    	// onClick.
    	Button saveButton = new Button(this);
    	saveButton.setText(R.string.common_save);
    	saveButton.setId(SAVE_BUTTON_VIEW_ID);
    	saveButton.setOnClickListener(this);
    	mAnswersPanel.addView(saveButton);
	}
    
    public void onClick(View v) 
    {
		// Only four kinds of view register this listener: the add-answer field, the layout's save
		// button, the panel's save button and each answer line's remove button. The default branch
		// is therefore reached only by remove buttons.
		switch (v.getId())
		{
			case ADD_ANSWER_VIEW_ID: // AddAnswerButton
				addAnswer(null);
				break;
			case R.id.button_save:
			case SAVE_BUTTON_VIEW_ID:
			{
				// Validation runs first. On error a toast shows the message and the activity stays
				// open.
				String error_input = checkInput();
				if (error_input != null)
				{
					Toast.makeText(EditPollActivity.this, error_input, Toast.LENGTH_SHORT).show();
				}
				else
				{					
					Intent intent = new Intent();
					saveToObject().saveToIntent(intent);
					setResult(RESULT_OK, intent);
					finish();	
				}
				break;
			}
			default:
				// удаление выбранного пункта опроса, и его лайна
				LinearLayout answer_line = (LinearLayout) v.getParent();
				mAnswersPanel.removeView(answer_line);
		}
	}
    
    /**
     * Проверяет, введена ли какая-либо информация.
     * @return
     */
    private boolean checkEmptyStrings()
    {
    	// Returns true when any input is present, not when the fields are empty. A non-blank
    	// question returns true at once; otherwise the fields of the current type are checked, and
    	// any non-blank one returns true. It returns false only when everything checked is blank,
    	// which includes every type above 4.
    	boolean result = true;
    	
    	if (mQuestionText.getText().toString().trim().length() == 0)
    	{
    		
        	if (mPoll.getPollType() < 3)
        	{
        		// Опрос с выбором ответа. проверка полей ответов
        		int answer_count = mAnswersPanel.getChildCount() - 1; 
        		// кнопка "Add Answer" не включается в проверку
        		for (int i = 0; i < answer_count - 1; i++)
        		{
        			// кнопку "сохранить" не верифицируем
	        		ViewHolder holder = (ViewHolder) mAnswersPanel.getChildAt(i).getTag(); 	     
	        		// The loop covers children 0 to count minus 3, the same answer lines
	        		// saveToObject reads. Four children means indexes 0 and 1 are checked.
	        		String text = holder.mAnswer.getText().toString().trim();
	        		if (text.length() != 0)
	        		{
	        			return result;	        			
	        		}
        		}
        	}
        	else if (mPoll.getPollType() == 3)
        	{
        		// TextView с шириной поля и с Max Length. проверка этих полей на пустоту
        		View v = mAnswersPanel.getChildAt(0);
        		EditText text_size = (EditText) v.findViewById(R.id.text_size);
        		EditText text_max_len = (EditText) v.findViewById(R.id.text_max_length);
        		if (text_size.getText().toString().trim().length() != 0
        			|| text_max_len.getText().toString().trim().length() != 0)	
        		{
        			return result;	        			
        		}
        	}
        	else if (mPoll.getPollType() == 4)
        	{
        		// TextView со шкалой. Проверяем поля from, to, by на пустоту
        		View v = mAnswersPanel.getChildAt(0);
        		EditText text_from = (EditText) v.findViewById(R.id.text_from);
        		EditText text_to = (EditText) v.findViewById(R.id.text_to);
        		EditText text_by = (EditText) v.findViewById(R.id.text_by);
        		
        		if (text_from.getText().toString().trim().length() != 0
        			|| text_to.getText().toString().trim().length() != 0
        			|| text_by.getText().toString().trim().length() != 0)	
        		{
        			return result;	        			
        		}
        	}
        	result = false;
    	}
    	
    	return result;
    }

    /**
     * Проверяет, введены ли данные в поля. Если нет - возвращает сообщения об ошибке.
     * Если данных не хватает для создания опроса с указанным вариантом -
     * тоже возвращает сообщение об ошибке
     * @return 
     */
    private String checkInput()
    {
    	// Returns the first problem as a localized message, or null when the poll can be saved. It
    	// checks only that fields are non-blank.
    	Resources res = getResources();
    	
    	if (mQuestionText.getText().toString().trim().length() == 0)
    	{
    		return res.getString(R.string.editpool_view_pleasesetq);
    	}
    	
    	if (mPoll.getPollType() < 3)
    	{
    		// Опрос с выбором ответа. проверка полей ответов
    		int answer_count = mAnswersPanel.getChildCount() - 1; 
    		// кнопка "Add Answer" не включается в проверку
    		for (int i = 0; i < answer_count - 1; i++)
    		{
    			// кнопку сохранить не проверяем
        		ViewHolder holder = (ViewHolder) mAnswersPanel.getChildAt(i).getTag(); 	     
        		String text = holder.mAnswer.getText().toString().trim();
        		if (text.length() == 0)
        		{
        			// The 1-based line number is appended, so a blank second answer gives the
        			// message followed by a space and 2.
        			return res.getString(R.string.editpool_view_pleaseseta) 
        			+ " " + (i+1);	        			
        		}
    		}
    	}
    	else if (mPoll.getPollType() == 3)
    	{
    		// TextView с шириной поля и с Max Length. проверка этих полей на пустоту
    		View v = mAnswersPanel.getChildAt(0);
    		EditText text_size = (EditText) v.findViewById(R.id.text_size);
    		EditText text_max_len = (EditText) v.findViewById(R.id.text_max_length);
    		
    		// Fields are checked in display order, so only the first blank one is reported.
    		if (text_size.getText().toString().trim().length() == 0)
    		{
    			return res.getString(R.string.editpool_view_pleasesetts);
    		}
    		
    		if (text_max_len.getText().toString().trim().length() == 0)
    		{
    			return res.getString(R.string.editpool_view_pleasesettl);
    		}
    	}
    	else if (mPoll.getPollType() == 4)
    	{
    		// TextView со шкалой. Проверяем поля from, to, by
    		View v = mAnswersPanel.getChildAt(0);
    		EditText text_from = (EditText) v.findViewById(R.id.text_from);
    		EditText text_to = (EditText) v.findViewById(R.id.text_to);
    		EditText text_by = (EditText) v.findViewById(R.id.text_by);
    		
    		if (text_from.getText().toString().trim().length() == 0)
    		{
    			return getResources().getString(R.string.editpoll_view_input_error_1);
    		}
    		if (text_to.getText().toString().trim().length() == 0)
    		{
    			return getResources().getString(R.string.editpoll_view_input_error_2);
    		}
    		if (text_by.getText().toString().trim().length() == 0)
    		{
    			return getResources().getString(R.string.editpoll_view_input_error_3);
    		}
    	}
    	
    	return null;    	
    }
    
    /**
     * Добавляет редактор с параметрами опроса с вводом текста, либо со шкалой
     * @param poll_type
     */
    private void setAnswersPanel(int poll_type)
    {
    	// Clears the panel, then rebuilds it for the type. Types other than 0 to 4 leave it empty.
    	mAnswersPanel.removeAllViews();
		switch (poll_type)
		{
			case 3:
			{
				// опрос с текстовым полем
				// отображаем интерфейс - ширина поля, и максимальное количество символов
				
				View v = LayoutInflater.from(this).inflate(R.layout.poll_text_settings, null);
				EditText	text_size = (EditText) v.findViewById(R.id.text_size);
				EditText	text_max_len = (EditText) v.findViewById(R.id.text_max_length);

				// Filled from mPoll's stored values, not from any settings view shown before.
				text_size.setText(String.valueOf(mPoll.getTextSize()));
				text_max_len.setText(String.valueOf(mPoll.getTextMaxLength()));
				
				// The settings view becomes child 0, where saveToObject, checkInput and
				// checkEmptyStrings look for it.
				mAnswersPanel.addView(v);
				addSaveButton();					
				break;
			}
			case 4:
			{
				// опрос со шкалой
				// отображаем интерфейс - от, до, с шагом
				
				View v = LayoutInflater.from(this).inflate(R.layout.poll_scale_settings, null);
				EditText	text_from = (EditText) v.findViewById(R.id.text_from);
				EditText	text_to = (EditText) v.findViewById(R.id.text_to);
				EditText	text_by = (EditText) v.findViewById(R.id.text_by);
				
				text_from.setText(String.valueOf(mPoll.getScaleFrom()));
				text_to.setText(String.valueOf(mPoll.getScaleTo()));
				text_by.setText(String.valueOf(mPoll.getScaleBy()));
				
				mAnswersPanel.addView(v);
				addSaveButton();
				break;
			}
			case 0:
			case 1:
			case 2: 
			{
				// опросы с выбором ответа
				addAnswerButton();
				addSaveButton();
				// Must follow the two calls above, because addAnswer inserts two places from the
				// end of the panel.
				addAnswer(null);
				addAnswer(null);
				break;
			}
		}
    }

	/**
	 * Registered on the question field and on every answer line. The type 3 and 4 settings fields
	 * have no watcher.
	 */
	public void afterTextChanged(Editable editable) // для TextWatcher
	{
		mDataChanged = true;		
	}
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after)
	{}
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{}

	/**
	 * Pre-increments the shared counter and skips ADD_ANSWER_VIEW_ID and SAVE_BUTTON_VIEW_ID. With
	 * the counter at 122, the loop passes over 123 and 124 and returns 125.
	 */
	private static int nextId()
	{
		int id = ++id_counter;
		while (id == ADD_ANSWER_VIEW_ID || id == SAVE_BUTTON_VIEW_ID)
		{
			id = ++id_counter;
		}
		return id;
	}
}
