/*
 * Imports placemarks from a KML stream into the marker and picture stores of the activity's user
 * account. parse runs a namespace-aware SAX parser with this object as handler, and characters
 * gathers element text into text. values and pictureValues hold one flat key per field of the
 * current placemark and picture. savePicture queues a copy of each picture, and savePlacemark
 * stores the marker first, so it has an id, then stores the queued pictures against it. A marker
 * already stored with the same title and creation date is either skipped or overwritten, as
 * updateExisting says.
 */
package org.dorrivo.hunter.placemark;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.dorrivo.hunter.MainActivity;
import org.dorrivo.hunter.data.Marker;
import org.dorrivo.hunter.data.MarkerDetail;
import org.dorrivo.hunter.data.MarkerStore;
import org.dorrivo.hunter.data.Picture;
import org.dorrivo.hunter.data.PictureTable;
import org.dorrivo.hunter.markertype.MarkerTypeHandler;
import org.dorrivo.hunter.storage.StoragePaths;
import app.account.Account2;
import app.util.BitmapUtils;
import app.util.FileUtils;
import app.util.FormatUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class KmlImporter extends DefaultHandler {
    private static final String TAG = KmlImporter.class.getSimpleName();
	/**
	 * Owner of every marker and picture made here; its id also names the temp and pictures folders
	 * used for picture files.
	 */
	private Account2 account;
	/**
	 * When true, a marker matching a stored title and creation date gets its fields replaced; when
	 * false it is skipped.
	 */
	private final boolean updateExisting;

    private MainActivity activity;
	private MarkerStore markerStore;
	private PictureTable pictureStore;
	protected Map<String, String> values;
	protected Map<String, String> pictureValues;
	/**
	 * Copies of completed pictures waiting for their placemark's id; each savePlacemark call
	 * empties it, whether the placemark is stored or skipped.
	 */
	private List<Map<String, String>> pendingPictures = new ArrayList<Map<String, String>>();
	/**
	 * The marker last built or matched by savePlacemark; storePicture attaches pictures to its id.
	 */
	private Marker placemark;
	/**
	 * Only the constructor zeroes this, so repeated parse calls on one instance add up.
	 */
	private int importedCount;
    /**
     * Text of the current element; characters appends to it until it is set back to null.
     */
    protected String text;

    protected void savePlacemark() {
        placemark = Marker.forAccount(account, activity.getAppComponent());
        placemark.setSaved(true); // Imported finds are stored as saved

        // Check if a record exists already
        Marker existing = null;
        // Both keys are needed for the lookup, so a placemark without created is always stored as
        // a new marker.
        if (values.get("title") != null && values.get("created") != null) {
            existing = markerStore.findMarker(values.get("title"), values.get("created"));

            if (existing != null) {
                if (!updateExisting) {
                    // If a record exists and updateExisting is set to false, do nothing
                    Log.i(TAG, "Marker `" + values.get("title") + "` found! Ignoring marker");
                    // Both maps are cleared so the next placemark does not inherit this one's
                    // fields or pictures.
                    values.clear();
                    pendingPictures.clear();
                    return;
                } else {
                    // If a record exists, update values
                    placemark = existing;
                    Log.i(TAG, "Marker `" + values.get("title") + "` found! Updating marker");
                }
            }
        }

        // Each field is set only when its key is present, so an updated marker keeps its stored
        // value for a missing key. Numbers are parsed from text, so "12.5" becomes 12.5, and a
        // non-numeric value throws NumberFormatException.
        if (values.get("title") != null) {
            placemark.setTitle(values.get("title"));
        }
        if (values.get("type") != null) {
            placemark.setType(values.get("type"));
        } else {
            // This default also applies on update, so a matched marker whose file gives no type is
            // set to "Place".
            placemark.setType("Place");
        }
        if (values.get("notes") != null) {
            placemark.setNotes(values.get("notes"));
        }
        if (values.get("latitude") != null) {
            placemark.setLatitude(Double.parseDouble(values.get("latitude")));
        }
        if (values.get("longitude") != null) {
            placemark.setLongitude(Double.parseDouble(values.get("longitude")));
        }
        if (values.get("altitude") != null) {
            placemark.setAltitude(Double.parseDouble(values.get("altitude")));
        }
        if (values.get("bearing") != null) {
            placemark.setBearing(Float.parseFloat(values.get("bearing")));
        }
        if (values.get("accuracy") != null) {
            placemark.setAccuracy(Float.parseFloat(values.get("accuracy")));
        }
        if (values.get("created") != null) {
            placemark.setCreated(FormatUtils.parseDate(values.get("created")));
        }


        // Stored here so a new marker gets the non-zero id that storePicture checks for.
        markerStore.saveMarker(placemark);

        MarkerTypeHandler markerTypeHandler = MarkerTypeHandler.createHandler(placemark, activity);
        if (markerTypeHandler != null) {
            // The details of the imported type, as the editor makes them when the type changes.
            placemark.setDetail(MarkerDetail.create(placemark, activity.getAppComponent()));
            // importFields reads the type's own keys from the same values map, which is why values
            // is cleared only after this block; save then writes the marker again with its detail.
            markerTypeHandler.importFields(placemark, values);
            placemark.save(activity.getAppComponent());
        }

        values.clear();

        // The placemark's pictures, read inside it, are stored now that it has an id. Pictures are
        // not imported when an existing marker is updated.
        for (Map<String, String> picture : pendingPictures) {
            if (existing == null) {
                storePicture(picture);
            }
        }
        pendingPictures.clear();

        Log.i(TAG, placemark.toString());
        // Counts stored markers, new or updated; skipped matches are not counted.
        importedCount++;
    }

    protected void beginPlacemark() { }

	public KmlImporter(MainActivity activity, boolean updateExisting) {
        this.activity = activity;
		this.account = activity.getUserData();
		this.updateExisting = updateExisting;
        this.markerStore = (MarkerStore) activity.getAppComponent().getDao(MarkerStore.class.getName());
        this.pictureStore = (PictureTable) activity.getAppComponent().getDao(PictureTable.class.getName());
		values = new HashMap<String, String>();
		pictureValues = new HashMap<String, String>();

        importedCount = 0;
	}

	/**
	 * SAX may hand one element's text over in several chunks, so they are joined rather than
	 * replaced.
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		String s = new String(ch, start, length);
		if (text == null) {
			text = s;
		} else {
			text += s;
		}
	}

	// External entities are never loaded
	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
		return new InputSource(new StringReader(""));
	}

	/**
	 * Keeps the completed picture until its placemark is stored.
	 */
	protected void savePicture() {
		// A copy is queued because pictureValues is cleared and reused for the next picture.
		pendingPictures.add(new HashMap<String, String>(pictureValues));
		pictureValues.clear();
	}

	/**
	 * The parameter hides the field of the same name, so the clears below act on the queued copy.
	 */
	private void storePicture(Map<String, String> pictureValues) {
		// An id of 0 means the marker was never stored.
		if (placemark == null || placemark.getId() == 0) {
			// Invalid placemark
			return;
		}

		Picture picture = Picture.create(account);
		picture.setMarkerId(placemark.getId());
        picture.setSaved(true);

		if (pictureValues.get("name") != null) {
			picture.setName(pictureValues.get("name"));
		}
		if (pictureValues.get("path") != null) {
			String baseDir = StoragePaths.peekInstance().getTempDir() + File.separator + account.getId();
			// The path is resolved inside the account's temp folder; one that leads outside it,
			// such as "../a.jpg", drops the picture without storing it.
			if (!isWithinDir(new File(baseDir), new File(baseDir, pictureValues.get("path")))) {
				Log.w(TAG, "Picture path `" + pictureValues.get("path") + "` is outside the import folder. Ignoring picture");
				pictureValues.clear();
				return;
			}
			picture.setPath(baseDir + File.separator + pictureValues.get("path"));
		}
		if (pictureValues.get("created") != null) {
			picture.setCreated(FormatUtils.parseDate(pictureValues.get("created")));
		}

        // Load the Bitmap
        Bitmap bitmap = BitmapUtils.decodeSampledBitmap(picture.getPath());
        // A picture that decodes is written as JPEG into the account's pictures folder, named by
        // the current milliseconds plus the extension of its name, and the temp file is deleted;
        // one that does not decode is stored with its temp path.
        if (bitmap!=null){
            String tempPath = picture.getPath();

            // Create the file where the photo should go
            File filename = new File(StoragePaths.peekInstance().getPicturesDir(account.getId()),
                    System.currentTimeMillis() + "." + FileUtils.getFileExtension(picture.getName()));

            BitmapUtils.saveAsJpeg(bitmap, filename.getAbsolutePath());
            picture.setPath(filename.getAbsolutePath());

            // Delete the temp image
            new File(tempPath).delete();
        }

        // Save the image
		pictureStore.save(picture);
        pictureValues.clear();
	}
	
	/**
	 * Compares canonical paths, so ".." parts are resolved first. The separator is added so that
	 * base "/tmp/7" rejects "/tmp/70/a.jpg". The base itself is rejected, and any IOException
	 * counts as outside.
	 */
	private static boolean isWithinDir(File baseDir, File file) {
		try {
			String base = baseDir.getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Parses the whole stream on the calling thread. On a SAX, configuration or I/O error the
	 * trace is printed and the count is still returned, covering markers stored before the error,
	 * which stay stored.
	 */
	public int parse(InputStream is) {
		try {
			// Initialize SAX
			/* Get a SAXParser from the SAXPArserFactory. */
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// The handler matches elements by local name, which only a namespace-aware parser gives.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			long now = System.currentTimeMillis();

			// Parse the KML file that is passed inside
			sp.parse(is, this);
			
			Log.d(TAG, "Total import time: " + (System.currentTimeMillis() - now) + "ms");
			
			if (importedCount > 0)
	        {
        		Log.d(TAG, importedCount + " placemarks imported");
	        }
		}
		catch (SAXException se) {
			se.printStackTrace();
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (IOException ie) {
			ie.printStackTrace();
		}

		// Return number of imported placemarks
		return importedCount;
	}

}
