/*
 * One picture record tied to a marker, with a row id, marker id, file name, file path, saved flag
 * and creation date. create places the file in the account's pictures folder taken from
 * StoragePaths, and delete removes both the file and its PictureTable row.
 */
package org.dorrivo.hunter.data;

import java.io.File;
import java.util.Date;

import app.account.Account2;
import app.db.DbHelper;
import org.dorrivo.hunter.storage.StoragePaths;

public class Picture {

	/**
	 * 0 means no row yet: PictureTable.save inserts when it sees 0 and updates otherwise.
	 */
	private long id = 0;
	private long markerId = 0;
	/**
	 * Set from the clock when the object is built, so a millis value of 123 gives "123.jpg";
	 * records read from the table overwrite it.
	 */
	private String name = System.currentTimeMillis() + ".jpg";
	private String path = "";
	private boolean saved = false;
	private Date created = new Date();

	public static Picture create(Account2 account) {
		Picture pic = new Picture();
		pic.setPath(StoragePaths.peekInstance().getPicturesDir(account.getId()) + File.separator + pic.getName());
		return pic;
	}

	public boolean delete(DbHelper dbHelper) {

		PictureTable picTable = (PictureTable) dbHelper.getDao(PictureTable.class.getName());

		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
		// A record that was never inserted has id 0, so only its file is removed; the result is
		// true either way.
		if (getId() > 0) {
			picTable.deleteById(getId());
		}

		return true;
	}

	public Date getCreated() {
		return created;
	}

	public File getFile() {
		return new File(path);
	}

	public long getId() {
		return id;
	}

	public long getMarkerId() {
		return markerId;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public boolean exists() {
		return getFile().exists();
	}

	public boolean isSaved() {
		return saved;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setMarkerId(long markerId) {
		this.markerId = markerId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	@Override
	public String toString() {
		return "{ id: " + getId() + ", markerId: " + getMarkerId() + ", name: '" + getName() + "', path: '"
				+ getPath() + "',saved: " + Boolean.toString(isSaved()) + ",created: '" + getCreated().toString() + "' }";
	}

}
