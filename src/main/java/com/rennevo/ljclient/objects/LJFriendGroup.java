package com.rennevo.ljclient.objects;

import com.rennevo.ljclient.xmlrpc.annotations.LJParam;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 
 * Класс описывающий таблицу групп пользователей {@link LJFriendGroup}
 */
@DatabaseTable(tableName = "friendgroups")
public class LJFriendGroup {

	/**
	 * Уникальный идентификатор группы пользователей в базе.
	 */
	@LJParam(paramName = "id")
	@DatabaseField(columnName = "friendgroup_id", id = true)
	private int mFriendGroupId;

	/**
	 * Флаг публичности открытых групп.
	 */
	@LJParam(paramName = "public")
	@DatabaseField(columnName = "is_public")
	private boolean isPublic;

	/**
	 * Признак удалённой группы.
	 */
	@DatabaseField(columnName = "deleted")
	private boolean isDeleted;

	/**
	 * Имя группы.
	 */
	@LJParam(paramName = "name")
	@DatabaseField(columnName = "lj_group_name")
	private String mLJGroupName;

	/**
	 * Порядок сортировки групп.
	 */
	@LJParam(paramName = "sortorder")
	@DatabaseField(columnName = "sort_order")
	private int mSortOrder;

	/**
	 *
	 * Уникальный идентификатор группы в базе.
	 */

	public int getId() {
		// Declared with id = true, not generatedId, so the server group id is the primary key as
		// given. It must be set before the row is saved, and two groups with the same id share one
		// row.
		return mFriendGroupId;
	}

	public void setId(int mId) {
		this.mFriendGroupId = mId;
	}

	/**
	 * Имя группы.
	 */
	public String getName() {
		return mLJGroupName;
	}

	public void setName(String mName) {
		this.mLJGroupName = mName;
	}

	/**
	 * Флаг публичности открытых групп.
	 */
	public boolean isPublic() {
		return isPublic;
	}

	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	/**
	 * Порядок сортировки групп.
	 */
	public int getSortOrder() {
		return mSortOrder;
	}

	public void setSortOrder(int mSortOrder) {
		this.mSortOrder = mSortOrder;
	}

	/**
	 * Признак удалённой группы.
	 */
	public boolean isDeleted() {
		// The deleted flag has no LJParam name, so it exists only in the friendgroups table and is
		// never read from the server.
		return isDeleted;
	}

	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}
}
