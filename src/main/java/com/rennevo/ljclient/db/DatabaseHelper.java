/*
 * Stores the LiveJournal client's model objects in SQLite through ORMLite. It creates the tables
 * for the classes in mLJTablesList and recreates changed ones on upgrade. getDataDao lazily builds
 * one Dao per class, and every typed query, insert and delete goes through it. Two static caches
 * sit beside the tables: an LruCache of userpics keyed by URL, which the helper's own methods keep
 * in step with the table, and a memoized current user that stays until cleanCache clears it. The
 * cleanup methods bypass ORMLite and issue raw deletes on the table name read from each class's
 * @DatabaseTable annotation.
 */
package com.rennevo.ljclient.db;

import android.app.ActivityManager;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.rennevo.ljclient.objects.LJCachedImage;
import com.rennevo.ljclient.objects.LJCommentDraft;
import com.rennevo.ljclient.objects.LJEventDraft;
import com.rennevo.ljclient.objects.LJFriend;
import com.rennevo.ljclient.objects.LJFriendGroup;
import com.rennevo.ljclient.objects.LJFriendsPageEntry;
import com.rennevo.ljclient.objects.LJJournal;
import com.rennevo.ljclient.objects.LJJournalEntry;
import com.rennevo.ljclient.objects.LJLocalCachedImage;
import com.rennevo.ljclient.objects.LJMood;
import com.rennevo.ljclient.objects.LJTag;
import com.rennevo.ljclient.objects.LJUser;
import com.rennevo.ljclient.objects.LJUserpic;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "ljdata.db";		
    /**
     * Raising this number makes Android call onUpgrade with the stored version as oldVer. The
     * upgrade steps are keyed to thresholds 11, 12, 22, 31 and 33, and each step runs when the
     * stored version is below its threshold.
     */
    private static final int DATABASE_VERSION = 34;
    /**
     * Maps a fully qualified class name to its Dao. getDataDao fills it lazily. Each constructor
     * call replaces it with an empty map, so DAOs are built again on their next use.
     */
    private static HashMap<String, Dao<? extends Object, Object>> mDaoTable;
    
	/**
	 * Holds userpics keyed by userpic URL and is shared by all helper instances. It is created
	 * once, under the class lock, in the constructor.
	 */
	private static LruCache<String, LJUserpic> mUserpicCache = null;

    /**
     * Memoized result of getUser. getUser only reads the table while this is null, and only
     * cleanCache sets it back to null.
     */
    private static LJUser mCurrentUser;

    /**
     * Fixes the order in which createTables, dropTables and both cleanup methods visit the tables.
     * A model class missing from this array gets no table on create and is never wiped.
     */
    private static Class<?>[] mLJTablesList = new Class<?> []   {
        LJUser.class,
        LJTag.class,
        LJFriend.class,
        LJFriendGroup.class,
        LJCachedImage.class,
        LJUserpic.class,
        LJMood.class,
        LJEventDraft.class,
        LJJournal.class,
        LJJournalEntry.class,
        LJLocalCachedImage.class,
        LJFriendsPageEntry.class,
        LJCommentDraft.class
    };	

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		// This map is static, so the assignment here affects every instance that already exists,
		// not just this one.
		mDaoTable = new HashMap<String, Dao<? extends Object, Object>>();

		// The lock keeps two helpers built at the same time from each creating their own userpic
		// cache.
		synchronized (DatabaseHelper.class) {
			if (mUserpicCache == null) {
				final int memClass =
				    ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

				// The limit is an eighth of the app's memory class, converted to bytes. For
				// example, a memory class of 64 gives 1024 * 1024 * 64 / 8 = 8388608.
				final int cacheSize = 1024 * 1024 * memClass / 8;

			    mUserpicCache = new LruCache<String, LJUserpic>(cacheSize);
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			Log.i(DatabaseHelper.class.getName(), "onCreate");

			// A fresh database gets every table in mLJTablesList.
			createTables(connectionSource);
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
			// Failure is rethrown unchecked so the helper does not keep running on a database that
			// has no tables.
			throw new RuntimeException(e);
		}
	}


	// Создание всех таблиц БД
	private void createTables(ConnectionSource connectionSource)throws SQLException  {
	    for (Class<?> table_type : mLJTablesList) {
	        // Each table is created in its own try, so a table that already exists does not stop
	        // the tables that come after it.
	        try {
	            TableUtils.createTable(connectionSource, table_type);
	        } catch (SQLException e) {
	            // Without a cause there is no message to inspect, so the error is treated as a
	            // real failure.
	            if (e.getCause() == null)
	                throw e;

	            // The SQLite message is read two levels down the cause chain. Only an "already
	            // exists" message is ignored, which lets onUpgrade call createTables on a database
	            // that is already populated.
	            String reason = e.getCause().getCause().getMessage();
	            if (reason == null || !reason.contains("already exists"))
	                throw e;
	        }
	    }
	}

	private void dropTables(ConnectionSource connectionSource)
			throws SQLException {
	    // The true flag tells ORMLite to ignore errors, so a table that is absent does not stop
	    // the remaining drops.
	    for (Class<?> table_type : mLJTablesList)
	        TableUtils.dropTable(connectionSource, table_type, true);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db,
						  ConnectionSource connectionSource,
						  int oldVer,
						  int newVer) {
		try {
		    // Creating missing tables first adds any table new to this version. Existing tables
		    // are left as they are.
		    createTables(connectionSource);

            // Each block below drops and recreates tables, discarding their rows. The blocks are
            // cumulative. A database at version 10 runs all five, while one at version 32 runs
            // only the last.
            if (oldVer < 11) {
                TableUtils.dropTable(connectionSource, LJFriend.class, true);
                TableUtils.createTable(connectionSource, LJFriend.class);
            }

            if (oldVer < 12) {
                TableUtils.dropTable(connectionSource, LJJournalEntry.class, true);
                TableUtils.createTable(connectionSource, LJJournalEntry.class);
            }

			if (oldVer < 22) {
				TableUtils.dropTable(connectionSource, LJFriendsPageEntry.class, true);
				TableUtils.createTable(connectionSource, LJFriendsPageEntry.class);
			}

            // Recreates every table except LJUser, LJTag and LJMood, so the stored user, tags and
            // moods survive this step. Stepping up from version 30 rebuilds LJUserpic here and
            // again in the block for 33.
            if (oldVer < 31) {
                TableUtils.dropTable(connectionSource, LJFriend.class, true);
                TableUtils.createTable(connectionSource, LJFriend.class);

                TableUtils.dropTable(connectionSource, LJFriendGroup.class, true);
                TableUtils.createTable(connectionSource, LJFriendGroup.class);

                TableUtils.dropTable(connectionSource, LJCachedImage.class, true);
                TableUtils.createTable(connectionSource, LJCachedImage.class);

                TableUtils.dropTable(connectionSource, LJUserpic.class, true);
                TableUtils.createTable(connectionSource, LJUserpic.class);

                TableUtils.dropTable(connectionSource, LJEventDraft.class, true);
                TableUtils.createTable(connectionSource, LJEventDraft.class);

                TableUtils.dropTable(connectionSource, LJJournal.class, true);
                TableUtils.createTable(connectionSource, LJJournal.class);

                TableUtils.dropTable(connectionSource, LJJournalEntry.class, true);
                TableUtils.createTable(connectionSource, LJJournalEntry.class);

                TableUtils.dropTable(connectionSource, LJLocalCachedImage.class, true);
                TableUtils.createTable(connectionSource, LJLocalCachedImage.class);

				TableUtils.dropTable(connectionSource, LJFriendsPageEntry.class, true);
				TableUtils.createTable(connectionSource, LJFriendsPageEntry.class);

                TableUtils.dropTable(connectionSource, LJCommentDraft.class, true);
                TableUtils.createTable(connectionSource, LJCommentDraft.class);
            }
            
            // The only change for versions 31 and 32 is a fresh userpic table.
            if (oldVer < 33) {
                TableUtils.dropTable(connectionSource, LJUserpic.class, true);
                TableUtils.createTable(connectionSource, LJUserpic.class);
            }
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't upgrade database", e);
			// Rethrown like onCreate, so a half-upgraded database is not used silently.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Очистка кэша приложения
	 */
	public void cleanupApplicationCache() {
		// The memory cache is emptied first so it cannot hand out userpics whose rows are being
		// deleted.
		mUserpicCache.evictAll();
		try {
            // Deletes every row from every table except LJUser, so the logged-in account is kept.
            // A SQLException stops the loop and leaves the later tables untouched.
            for (Class<?> table_type : mLJTablesList) {
                if (table_type == LJUser.class)
                    continue;

                cleanupTable(table_type);
            }
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Очистка базы данных.
	 * @param clear_user - стирать ли данные локального пользователя.
	 */
	public void cleanupDatabase(boolean clear_user) {
		mUserpicCache.evictAll();
		// Unlike cleanupApplicationCache, this calls db.delete directly with no try. mCurrentUser
		// is left unchanged; cleanCache resets it.
		SQLiteDatabase db = getWritableDatabase();
		
        for (Class<?> table_type : mLJTablesList) {
            // LJUser rows are kept unless clear_user is true.
            if (table_type == LJUser.class && !clear_user)
                continue;

            String table_name = getTableNameForClass(table_type);
            // A class without @DatabaseTable has no name to delete by, so it is skipped.
            if (table_name != null)
                db.delete(table_name, null, null);
        }
	}
	
	public double getDatabaseSize() {
		double size = 0;
		
		try {
			String dbpath = getReadableDatabase().getPath();
			File f = new File(dbpath);
			// Reports the file size minus a fixed 22528 bytes, clamped at zero. For example, a
			// 122528-byte file gives 100000. Any exception returns 0.
			size = f.length() - 22528;
			if (size < 0)
				size = 0;
		} catch (Exception e) {
			
		}
		
		return size;
	}
	
	/**
	 * Обновить данные в таблице локальной БД.
	 * @param list - список внешние данные, которыми необходимо обновить
	 * БД.
	 * @param objType - Класс объектов, с которыми производим работу.
	 */
	public <T> void updateDataList(List<T> list, Class<T> objType) {
		try {
			// Replaces the whole table. All rows are deleted first, so a null list leaves the
			// table empty. A failing insert stops the loop and keeps the items inserted so far.
			cleanupTable(objType);
			if (list != null) {
				Dao<T, Object> dao = getDataDao(objType);
				for (T item : list) {
					dao.create(item);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Обновить данные в таблице локальной БД.
	 * @param list - список внешние данные, которыми необходимо обновить
	 * БД.
	 * @param objType - Класс объектов, с которыми производим работу.
	 */
	public <T> void updateDataArray(T[] list, Class<T> objType) {
		try {
			// Same replace-all behaviour as updateDataList, but for an array.
			cleanupTable(objType);
			if (list != null) {
				Dao<T, Object> dao = getDataDao(objType);
				for (T item : list) {
					dao.create(item);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public <T> void removeObjectFromTable(final T object, final Class<T> objType)
	{
		try {
			Dao<T, Object> dao = getDataDao(objType);
			// ORMLite deletes by the object's id field, so only the row with that id is removed.
			dao.delete(object);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Добавляет объект в таблицу БД.
	 * @param object - объект для добавления в БД.
	 * @param objType - Класс объекта.
	 */
	public <T> void addObjectToTable(final T object, final Class<T> objType) {
		// The Dao lookup and the insert are in separate try blocks, so a failed lookup returns
		// before any insert is tried.
		Dao<T, Object> dao;
		try {
			dao = getDataDao(objType);
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
		
		try {
			dao.create(object);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public <T> void addObjectsToTable(final List<T> objects, final Class<T> objType)
	{
		try {
			Dao<T, Object> dao = getDataDao(objType);
			
			// The list must not be null. createOrUpdate inserts or updates by id. A constraint
			// failure on one item is logged and the loop goes on, while a SQLException ends it.
			for (T obj : objects) {
				try {
					dao.createOrUpdate(obj);
				} catch (SQLiteConstraintException e) {
					e.printStackTrace();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public <T> void updateObjectInTable(final T object, final Class<T> objType) {
		try {
			Dao<T, Object> dao = getDataDao(objType);
			// Updates the row whose id matches the object's id.
			dao.update(object);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	

	public void upadateUser(LJUser user) {
		try {
			Dao<LJUser, Object> dao = getDataDao(LJUser.class);
			// Deletes all stored users before inserting, so the table holds at most one user, and
			// null simply clears it. mCurrentUser is not touched here, so getUser keeps returning
			// the memoized user until cleanCache runs.
			dao.delete(dao.queryForAll());
			if (user != null)
				dao.create(user);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public LJUser getUser() {
		LJUser user = null;
		// Once a user is memoized, the database is not read again.
		if (mCurrentUser != null) {
			user = mCurrentUser;
		} else {
			try {
				Dao<LJUser, Object> dao = getDataDao(LJUser.class);
				List<LJUser> list = dao.queryForAll();
				// An empty table leaves mCurrentUser null, so the next call queries again.
				if (list.size() != 0)
					mCurrentUser = list.get(0);
				user = mCurrentUser;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return user;
	}

    public LJCommentDraft getCommentDraft() {
        try {
            Dao<LJCommentDraft, Object> dao = getDataDao(LJCommentDraft.class);
            List<LJCommentDraft> list = dao.queryForAll();
            // Only the first stored comment draft is returned. An empty table or an error gives
            // null.
            if (list.size() != 0)
                return list.get(0);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

	public LJFriendsPageEntry getFriendPagePost(final int postId) {
		LJFriendsPageEntry retval = null;

		try {
			Dao<LJFriendsPageEntry, Object> dao = getDataDao(LJFriendsPageEntry.class);
			
			QueryBuilder<LJFriendsPageEntry, Object> queryBuilder =	dao.queryBuilder();
			Where<LJFriendsPageEntry, Object> where = queryBuilder.where();
			where.eq("friends_page_entry_id", postId);
			PreparedQuery<LJFriendsPageEntry> preparedQuery = queryBuilder.prepare();

			List<LJFriendsPageEntry> data = dao.query(preparedQuery);
			
			if (data != null) {
				// The duplicate case is thrown inside the same try and caught below. Callers
				// therefore get null for both "not found" and "more than one row".
				if (data.size() > 1) {
					throw new SQLException("In getFriendPagePost more than one value for id " + postId);
				}
				
				if (data.size() > 0) {
					retval = data.get(0);
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return retval;
	}

	public LJUserpic getDefaultUserpicForCurrentUser() {
		// Each of the three stages returns null on its own failure, so a caller cannot tell an
		// error from the absence of a default userpic.
		Dao<LJUserpic, Object> dao;
		try {
			dao = getDataDao(LJUserpic.class);
		} catch (Exception e) {
			e.printStackTrace();
			
			return null;
		}

		PreparedQuery<LJUserpic> preparedQuery;
		try {
			QueryBuilder<LJUserpic, Object> queryBuilder = dao.queryBuilder();

			Where<LJUserpic, Object> where = queryBuilder.where();
			where.eq("iscurrentuser", true).and().eq("isdefault", true);

			preparedQuery = queryBuilder.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		try {
			List<LJUserpic> result = dao.query(preparedQuery);
		    if (result.size() > 0)
		    	return result.get(0);
		} catch (SQLException  e) {
		    e.printStackTrace();
		}
		
		return null;
	}
	
	public List<LJUserpic> getUserpicsForCurrentUser() {
		List<LJUserpic> retval = null;

		try {
			Dao<LJUserpic, Object> dao = getDataDao(LJUserpic.class);
			
			QueryBuilder<LJUserpic, Object> queryBuilder =	dao.queryBuilder();

			Where<LJUserpic, Object> where = queryBuilder.where();
			where.eq("iscurrentuser", true);
			
			PreparedQuery<LJUserpic> preparedQuery = queryBuilder.prepare();

			retval = dao.query(preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return retval;
	}

	public LJUserpic getUserpicByUrl(String userpicUrl) {
		// Попробуем получить значение из кэша
		LJUserpic userpic = mUserpicCache.get(userpicUrl);

		// A cache hit skips the query. A miss that also finds nothing in the table is not cached,
		// so it is queried again every time.
		if (userpic != null)
			return userpic;

		try {
			Dao<LJUserpic, Object> dao = getDataDao(LJUserpic.class);
			
			QueryBuilder<LJUserpic, Object> queryBuilder =	dao.queryBuilder();
			Where<LJUserpic, Object> where = queryBuilder.where();
			where.eq("userpicurl", userpicUrl);
			PreparedQuery<LJUserpic> preparedQuery = queryBuilder.prepare();

			List<LJUserpic> data = dao.query(preparedQuery);
			
			if (data != null && data.size() > 0) {
				// Сохраняем в кэш
				userpic = data.get(0);
				// Only rows found in the table are cached. addUserpic keeps the cache in step with
				// later writes.
				mUserpicCache.put(userpicUrl, userpic);

				// Возвращаем результат
				return userpic;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		
		return userpic;
	}
	
	public LJUserpic getUserpicByUser(String username, String userpicName) {
		try {
			Dao<LJUserpic, Object> dao = getDataDao(LJUserpic.class);
			
			QueryBuilder<LJUserpic, Object> queryBuilder =	dao.queryBuilder();
			Where<LJUserpic, Object> where = queryBuilder.where();

			String defaultFieldName = "isdefault";
			Object defaultFieldValue = true;
			
			String userpicNameFieldName = "userpicname";
			Object userpicNameFieldValue = userpicName;
			
			// Сбрасываем данные поиска на поиск по умолчанию, если указанные данные пустые.
			if (userpicName == null || userpicName.length() == 0) {
				userpicNameFieldName = defaultFieldName;
				userpicNameFieldValue = defaultFieldValue;
			}

			where
				.eq("username", username)
				.and()
				.eq(userpicNameFieldName, userpicNameFieldValue);
			
			PreparedQuery<LJUserpic> preparedQuery = queryBuilder.prepare();
			List<LJUserpic> data = dao.query(preparedQuery);
			
			if (data != null && data.size() > 0) {
				return data.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	public LJUserpic getUserpicByName(String userpicName) {
		try {
			Dao<LJUserpic, Object> dao = getDataDao(LJUserpic.class);
			
			QueryBuilder<LJUserpic, Object> queryBuilder =	dao.queryBuilder();
			Where<LJUserpic, Object> where = queryBuilder.where();

			where
				.eq("userpicname", userpicName);
			
			PreparedQuery<LJUserpic> preparedQuery = queryBuilder.prepare();
			List<LJUserpic> data = dao.query(preparedQuery);

			if (data != null && data.size() > 0) {
				return data.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	public void addUserpic(LJUserpic userpic) {
		try {
			Dao<LJUserpic, Object> dao = getDataDao(LJUserpic.class);
			DeleteBuilder<LJUserpic, Object> deleteBuilder = dao.deleteBuilder();
			
			Where<LJUserpic, Object> where = deleteBuilder.where();
			where.eq("userpicurl", userpic.getUserpicUrl());
			PreparedDelete<LJUserpic> preparedDelete = deleteBuilder.prepare();
			// Rows with the same URL are deleted before the insert, so the URL acts as the
			// replacement key. The cache entry is then overwritten to match.
			dao.delete(preparedDelete);
			addObjectToTable(userpic, LJUserpic.class);

			mUserpicCache.put(userpic.getUserpicUrl(), userpic);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public <T> List<T> getTableData(Class<T> objType) {
		List<T> data = null;
		try {
			Dao<T, Object> dao = getDataDao(objType);
			// Returns every row, or null if the query fails.
			data = dao.queryForAll();

		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return data;
	}
	
	public LJLocalCachedImage getLocalImageCacheInfo(final String imageUrl) {
		try {
			Dao<LJLocalCachedImage, Object> dao = getDataDao(LJLocalCachedImage.class);
			
			QueryBuilder<LJLocalCachedImage, Object> query =
					dao.queryBuilder();
			
			Where<LJLocalCachedImage, Object> where = query.where();
			where.eq("imageurl", imageUrl);
			
			PreparedQuery<LJLocalCachedImage> preparedQuery = query.prepare();
			// Returns the first row for the URL, or null when none is stored.
			List<LJLocalCachedImage> result = dao.query(preparedQuery);
			if (result.size() != 0) {
				return result.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Проверяет, присутствует ли запрашиваемое изображение в кэше
	 * 
	 * @param serverPath - путь к изображению на сервере
	 * @return локальный путь к файлу, если файл найден в кэше, иначе - null
	 */
	public String getCachedImagePath(final String serverPath) {
		try {
			Dao<LJCachedImage, Object> dao = getDataDao(LJCachedImage.class);
			QueryBuilder<LJCachedImage, Object> query = dao.queryBuilder();
			Where<LJCachedImage, Object> where = query.where();
			
			where.eq("imageurl", serverPath);
			
			PreparedQuery<LJCachedImage> preparedQuery = query.prepare();
			List<LJCachedImage> result = dao.query(preparedQuery);
			if (result.size() != 0) {
				String path = result.get(0).getImageLocalPath();
				// The stored local path is URI-encoded, and it is decoded before being returned.
				return Uri.decode(path);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	public List<LJJournalEntry> getEvents() {
		List<LJJournalEntry> events = null;

		try {
			Dao<LJJournalEntry, Object> dao = getDataDao(LJJournalEntry.class);

			QueryBuilder<LJJournalEntry, Object> query = dao.queryBuilder();
			Where<LJJournalEntry, Object> where = query.where();
			where.eq("is_draft", false);
			PreparedQuery<LJJournalEntry> preparedQuery = query.prepare();
			events = dao.query(preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return events;
	}

	public LJJournalEntry getEventById(final int eventId) {
		try {
			Dao<LJJournalEntry, Object> dao = getDataDao(LJJournalEntry.class);

			QueryBuilder<LJJournalEntry, Object> query = dao.queryBuilder();

			Where<LJJournalEntry, Object> where = query.where();
			where.eq("is_draft", false).and().eq("itemid", eventId);

			PreparedQuery<LJJournalEntry> preparedQuery = query.prepare();
			List<LJJournalEntry> dbResults = dao.query(preparedQuery);
			if (dbResults.size() != 0) {
				return dbResults.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}

	public void removeEvents() {
		try {
			Dao<LJJournalEntry, Object> dao = getDataDao(LJJournalEntry.class);

			List<LJJournalEntry> events = getEvents();
			// Only non-draft entries are deleted. The saved draft survives.
			dao.delete(events);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public LJJournalEntry getEventDraft() {
		try {
			Dao<LJJournalEntry, Object> dao = getDataDao(LJJournalEntry.class);

			QueryBuilder<LJJournalEntry, Object> query = dao.queryBuilder();

			Where<LJJournalEntry, Object> where = query.where();
			where.eq("is_draft", true);

			PreparedQuery<LJJournalEntry> preparedQuery = query.prepare();
			List<LJJournalEntry> dbResults = dao.query(preparedQuery);
			if (dbResults.size() != 0) {
				return dbResults.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}

	public void removeEventDraft() {
		LJJournalEntry draft = getEventDraft();
		if (draft != null)
			removeObjectFromTable(draft, LJJournalEntry.class);
	}

	public void saveEventDraft(LJJournalEntry draft) {
		// Any existing draft is removed first, so at most one draft row exists. A null draft just
		// clears it.
		removeEventDraft();
		if (draft != null) {
			// Setting the flag before the insert keeps the draft out of getEvents and
			// getEventById.
			draft.setDraft(true);
			addObjectToTable(draft, LJJournalEntry.class);
		}
	}

	public <T> void cleanupTable(Class<T> objectClass) throws SQLException {
		String table_name = getTableNameForClass(objectClass);

		if (table_name != null)
			getWritableDatabase().delete(table_name, null, null);
	}

	private static <T> String getTableNameForClass(Class<T> objectClass) {
		// The table name comes from the annotation's tableName. Null is returned when the class
		// has no annotation.
		DatabaseTable table = objectClass.getAnnotation(DatabaseTable.class);
		String retval = null;

		if (table != null)
			retval = table.tableName();

		return retval;
	}

	public <T> Dao<T, Object> getDataDao(Class<T> type) throws SQLException {
		// DAOs are cached by fully qualified class name. The first call for a class builds its Dao
		// with DaoManager and stores it, and later calls reuse it.
		Dao<T, Object> retval = getSavedDao(type.getName());
		if (retval == null) {
			retval = DaoManager.createDao(getConnectionSource(), type);
			saveDao(type.getName(), retval);
		}

		return retval;
	}

	@SuppressWarnings("unchecked")
	private static <T> Dao<T, Object> getSavedDao(final String className) {
		return (Dao<T, Object>)mDaoTable.get(className);
	}

	private static <T> void saveDao(final String className, final Dao<T, Object> dao) {
		mDaoTable.put(className, dao);
	}

	@Override
	public void close() {
		super.close();
	}

	/**
	 * Forgets the memoized user so the next getUser reads the LJUser table again, for example
	 * after upadateUser.
	 */
	public static void cleanCache() {
		mCurrentUser = null;
	}
}
