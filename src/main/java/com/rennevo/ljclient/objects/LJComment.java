/*
 * Represents one comment both as an ORMLite row in the comment table and as the target of LJParam
 * mapping, where each field carries a server parameter name and a column name that often differ.
 * The comment id is the primary key and every other column is non-unique, so many comments may
 * share a post, parent or poster. The accessors are plain get/set pairs and do no validation.
 */
package com.rennevo.ljclient.objects;

import com.rennevo.ljclient.xmlrpc.annotations.LJParam;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "comment")
public class LJComment {

	/**
	 * The server key id fills this field, and it is also the row's primary key, so two comments
	 * with the same id cannot both exist in the table.
	 */
	@LJParam(paramName = "id")
	@DatabaseField(columnName = "comment_id", unique = false, id = true)	
	private long mCommentId;

	@DatabaseField(unique = false, id = false, columnName = "subject")
	@LJParam(paramName = "subject")	
	private String mSubject;
	@DatabaseField(unique = false, id = false, columnName = "body")
	@LJParam(paramName = "body")	
	private String mBody;
	/**
	 * Stored under userpicname but read from the server's prop_picture_keyword parameter.
	 */
	@DatabaseField(unique = false, id = false, columnName = "userpicname")
	@LJParam(paramName = "prop_picture_keyword")	
	private String mUserpicName;
	/**
	 * Read from ditemid and stored as postid; it is an int, unlike the long comment and parent
	 * ids.
	 */
	@DatabaseField(unique = false, id = false, columnName = "postid")
	@LJParam(paramName = "ditemid")	
	private int mPostID;
	/**
	 * This field and mParentCommentID come from the parent and parenttalkid parameters
	 * respectively, and each is kept in its own column.
	 */
	@DatabaseField(unique = false, id = false, columnName = "parentid")
	@LJParam(paramName = "parent")	
	private long mParentID;
	@DatabaseField(unique = false, id = false, columnName = "parentcommentid")
	@LJParam(paramName = "parenttalkid")	
	private long mParentCommentID;
	@DatabaseField(unique = false, id = false, columnName = "nodeid")
	@LJParam(paramName = "nodeid")	
	private int mNodeID;
	@DatabaseField(unique = false, id = false, columnName = "posterid")
	@LJParam(paramName = "posterid")	
	private int mPosterID;
	/**
	 * Kept as the raw server string, with no check on its value.
	 */
	@DatabaseField(unique = false, id = false, columnName = "state")
	@LJParam(paramName = "state")
	private String mState;
	@DatabaseField(unique = false, id = false, columnName = "jtalkid")
	@LJParam(paramName = "jtalkid")	
	private long mJTalkID;
	@DatabaseField(unique = false, id = false, columnName = "postername")
	@LJParam(paramName = "postername")	
	private String mPosterName;
	@DatabaseField(unique = false, id = false, columnName = "nodetype")
	@LJParam(paramName = "nodetype")	
	private String mNodeType;
	/**
	 * Read from the datepostunix parameter and stored as a java.util.Date column.
	 */
	@DatabaseField(unique = false, id = false, columnName = "postdate")
	@LJParam(paramName = "datepostunix")	
	private Date mPostDate;

	public void setCommentId(long a_commentId)
	{
		this.mCommentId = a_commentId;
	}

	public long getCommentId()
	{
		return mCommentId;
	}
	
	public void setSubject(String a_subject)
	{
		this.mSubject = a_subject;
	}

	public String getSubject()
	{
		return mSubject;
	}
	
	public void setBody(String a_body)
	{
		this.mBody = a_body;
	}	

	public String getBody()
	{
		return mBody;
	}
	
	public void setUserpicName(String a_userpicname)
	{
		this.mUserpicName = a_userpicname;
	}
	
	public String getUserpicName()
	{
		return mUserpicName;
	}
	
	public void setPostID(int a_postId)
	{
		this.mPostID = a_postId;
	}

	public int getPostID()
	{
		return mPostID;
	}
	
	public void setParentID(long a_parentId)
	{
		this.mParentID = a_parentId;
	}

	public long getParentID()
	{
		return mParentID;
	}
	
	public void setParentCommentID(long a_parentCommentId)
	{
		this.mParentCommentID = a_parentCommentId;
	}
	
	public long getParentCommentID()
	{
		return mParentCommentID;
	}
	
	public void setNodeID(int a_nodeId)
	{
		this.mNodeID = a_nodeId;
	}

	public int getNodeID()
	{
		return mNodeID;
	}
	
	public void setPosterID(int a_posterId)
	{
		this.mPosterID = a_posterId;
	}

	public int getPosterID()
	{
		return mPosterID;
	}
	
	public void setState(String a_state)
	{
		this.mState = a_state;
	}

	public String getState()
	{
		return mState;
	}

	public void setJTalkID(long a_jTalkId)
	{
		this.mJTalkID = a_jTalkId;
	}

	public long getJTalkID()
	{
		return mJTalkID;
	}

	public void setPosterName(String a_posterName)
	{
		this.mPosterName = a_posterName;
	}

	public String getPosterName()
	{
		return mPosterName;
	}

	public void setNodeType(String a_nodeType)
	{
		this.mNodeType = a_nodeType;
	}

	public String getNodeType()
	{
		return mNodeType;
	}

	/**
	 * Stores the caller's Date reference as it is, so later changes to that object also show
	 * through getPostDate.
	 */
	public void setPostDate(Date a_postDate)
	{
		this.mPostDate = a_postDate;
	}

	public Date getPostDate()
	{
		return mPostDate;
	}
}
