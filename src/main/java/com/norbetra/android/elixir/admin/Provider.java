package com.norbetra.android.elixir.admin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.norbetra.android.util.Utils;

public class Provider extends ContentProvider {

	public static final String AUTHORITY = "com.norbetra.android.elixir.admin.provider";

	protected static final String PATH_LOAD = "load";

	protected static final String PATH_IS_DEVICE_ADMIN = "is_device_admin";

	protected static final String PATH_REMOVE_DEVICE_ADMIN = "remove_device_admin";

	protected static final String PATH_RESET_PASSWORD_EMPTY = "reset_password";
	protected static final String PATH_RESET_PASSWORD = PATH_RESET_PASSWORD_EMPTY + "/*";

	protected static final int ID_LOAD = 1;

	protected static final int ID_IS_DEVICE_ADMIN = 10;

	protected static final int ID_REMOVE_DEVICE_ADMIN = 20;

	protected static final int ID_RESET_PASSWORD_EMPTY = 30;
	protected static final int ID_RESET_PASSWORD = 31;

	protected static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		uriMatcher.addURI(AUTHORITY, PATH_LOAD, ID_LOAD);

		uriMatcher.addURI(AUTHORITY, PATH_IS_DEVICE_ADMIN, ID_IS_DEVICE_ADMIN);

		uriMatcher.addURI(AUTHORITY, PATH_REMOVE_DEVICE_ADMIN, ID_REMOVE_DEVICE_ADMIN);

		uriMatcher.addURI(AUTHORITY, PATH_RESET_PASSWORD_EMPTY, ID_RESET_PASSWORD_EMPTY);
		uriMatcher.addURI(AUTHORITY, PATH_RESET_PASSWORD, ID_RESET_PASSWORD);
	}

	@Override
	public boolean onCreate() {
		Utils.logI("Admin Provider created");
		return true;
	}

	@Override
	public String getType(Uri uri) {
		String type;
		switch (uriMatcher.match(uri)) {
		case ID_LOAD:
			type = "vnd.android.cursor.item/integer";
			break;
		case ID_IS_DEVICE_ADMIN:
		case ID_REMOVE_DEVICE_ADMIN:
		case ID_RESET_PASSWORD_EMPTY:
		case ID_RESET_PASSWORD:
			type = "vnd.android.cursor.item/boolean";
			break;
		default:
			Utils.logW("No match for uri: " + uri);
			type = null;
		}
		return type;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor;
		switch (uriMatcher.match(uri)) {
		case ID_LOAD:
			cursor = createCursor(1);
			break;
		case ID_IS_DEVICE_ADMIN:
			cursor = createCursor(isDeviceAdmin());
			break;
		case ID_REMOVE_DEVICE_ADMIN:
			cursor = createCursor(removeDeviceAdmin());
			break;
		case ID_RESET_PASSWORD_EMPTY:
			cursor = createCursor(resetPassword(""));
			break;
		case ID_RESET_PASSWORD:
			cursor = createCursor(resetPassword(uri.getLastPathSegment()));
			break;
		default:
			Utils.logW("No match for uri: " + uri);
			cursor = null;
		}
		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	protected boolean isDeviceAdmin() {
		return DeviceAdmin.isDeviceAdmin(getContext());
	}

	protected boolean removeDeviceAdmin() {
		DeviceAdmin.removeDeviceAdmin(getContext());
		return true;
	}

	protected boolean resetPassword(String password) {
		return DeviceAdmin.resetPassword(getContext(), password);
	}

	protected MatrixCursor createCursor(int value) {
		MatrixCursor cursor = new MatrixCursor(new String[] { "value" });
		cursor.addRow(new Object[] { value });
		return cursor;
	}

	protected MatrixCursor createCursor(boolean value) {
		MatrixCursor cursor = new MatrixCursor(new String[] { "value" });
		cursor.addRow(new Object[] { value ? 1 : 0 });
		return cursor;
	}

}
