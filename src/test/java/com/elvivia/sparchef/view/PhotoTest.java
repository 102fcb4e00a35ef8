/*
 * Covers the photo flow from a recipe: the photo page, the source dialog, and then the send page
 * that uploads the picture to the ApiServer. MediaStoreRow is registered under the authority
 * media. Its call records the path the app hands it for the camera file and returns a content URI;
 * its query later returns that path. The test writes a real image to that path and delivers the
 * camera or gallery result. Then it checks the preview, the uploaded bytes and size, the
 * validation of name and email, and a refusal from the server.
 */
package com.elvivia.sparchef.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvivia.sparchef.AppTestCase;
import com.elvivia.sparchef.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PhotoTest extends AppTestCase {

  /**
   * The device's media store, for one picture: it takes in the file the camera is to write (Android
   * asks it to for an app of this age) and serves that picture's row.
   */
  public static class MediaStoreRow extends ContentProvider {
    /**
     * Static, because Robolectric builds its own provider instance; the test reads the path, and
     * the gallery test also sets it.
     */
    static String path;

    /**
     * The arg is taken as the file path the camera should write, and the returned Bundle carries
     * the content URI in EXTRA_STREAM.
     */
    @Override public Bundle call(String method, String arg, Bundle extras) {
      path = arg;
      Bundle out = new Bundle();
      out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
      return out;
    }
    @Override public boolean onCreate() { return true; }
    /**
     * Every query, whatever its URI, returns one row whose DATA column is the stored path.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
      cursor.addRow(new Object[] {path});
      return cursor;
    }
    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  private static void writeImage(File file, int w, int h, Bitmap.CompressFormat format) throws Exception {
    // The parent folders are created first, because FileOutputStream does not create missing
    // folders.
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(format, 90, out);
    }
  }

  /** Opens a recipe, its photo page and the photo dialog, and picks the given source. */
  private Intent choose(int source) {
    Robolectric.setupContentProvider(MediaStoreRow.class, "media");
    openRecipe("gulyás");
    // The first btn_photo is on the recipe page and opens the photo page; the second, on the photo
    // page, opens the source dialog.
    click(page().getView().findViewById(R.id.btn_photo));
    assertTrue(page() instanceof PhotoPage);
    click(page().getView().findViewById(R.id.btn_photo));
    click(ShadowDialog.getLatestDialog().findViewById(source));
    return shadowOf(app).getNextStartedActivity();
  }

  private File takePhoto(int w, int h) throws Exception {
    Intent camera = choose(R.id.dialog_take_photo);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    // The camera must be told to write to the URI that MediaStoreRow.call handed out.
    assertEquals("content://media/external/images/media/1", camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
    File file = new File(MediaStoreRow.path);
    // The image is written only after the intent exists, because the path comes from call while
    // the intent is built.
    writeImage(file, w, h, Bitmap.CompressFormat.JPEG);
    // Delivers RESULT_OK to the activity as the camera app would, without data, since the file is
    // already in place.
    shadowOf(app).receiveResult(camera, Activity.RESULT_OK, null);
    idle(500);
    assertTrue(page() instanceof PhotoSendPage);
    return file;
  }

  private void send(String name, String email) {
    View page = page().getView();
    ((TextView) page.findViewById(R.id.send_name)).setText(name);
    ((TextView) page.findViewById(R.id.send_email)).setText(email);
    click(page.findViewById(R.id.btn_upload));
  }

  @Test
  public void aCameraPhotoIsPreviewedAndUploaded() throws Exception {
    File photo = takePhoto(800, 600);
    ImageView preview = page().getView().findViewById(R.id.img_dish);
    // A preview height of 110 for an 800×600 source shows that the preview is scaled and not shown
    // at full size.
    assertEquals(110, ((BitmapDrawable) preview.getDrawable()).getBitmap().getHeight());
    int uploads = api.uploads().size();
    send("Anna", "anna@example.hu");
    // After the upload the app goes back to the photo page and thanks the sender.
    waitFor("the answer", () -> page() instanceof PhotoPage);
    assertEquals("Köszönjük, Anna! A fotót megkaptuk.", ShadowToast.getTextOfLatestToast());
    assertEquals(uploads + 1, api.uploads().size());
    // The uploaded file must match the photo byte for byte, so an 800×600 photo is sent unchanged.
    assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(api.uploads().get(uploads).toPath()));
  }

  @Test
  public void withoutNameOrEmailNothingIsSent() throws Exception {
    takePhoto(800, 600);
    int uploads = api.uploads().size();
    // An empty email shows the fill-in error; the next send leaves out the name.
    send("Anna", "");
    assertEquals(app.getString(R.string.error_fill), ShadowToast.getTextOfLatestToast());
    send("", "anna@example.hu");
    // Idling a second gives a wrongly started upload time to reach the server before the count is
    // checked.
    idle(1000);
    assertEquals(uploads, api.uploads().size());
    assertTrue(page() instanceof PhotoSendPage);
  }

  @Test
  public void aLargePhotoIsScaledDownBeforeUpload() throws Exception {
    takePhoto(3400, 2000);
    int uploads = api.uploads().size();
    send("Anna", "anna@example.hu");
    waitFor("the upload", () -> api.uploads().size() > uploads);
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(api.uploads().get(uploads).getPath(), bounds);
    // 3400×2000 arrives as 850×500, a quarter of each side.
    assertEquals(850, bounds.outWidth);
    assertEquals(500, bounds.outHeight);
  }

  @Test
  public void aGalleryPictureTheServerRefusesShowsItsMessage() throws Exception {
    // A PNG, where the camera tests use JPEG, so the server's refusal can be checked.
    File picture = new File(app.getCacheDir(), "gallery/picture.png");
    writeImage(picture, 400, 300, Bitmap.CompressFormat.PNG);
    Intent chooser = choose(R.id.dialog_choose_from_gallery);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    // Set after the chooser starts, so that the provider's query for the picked URI returns this
    // picture.
    MediaStoreRow.path = picture.getPath();
    shadowOf(app).receiveResult(chooser, Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://media/external/images/media/7")));
    idle(500);
    assertTrue(page() instanceof PhotoSendPage);
    send("Anna", "anna@example.hu");
    waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.error), shadowOf(refusal).getTitle().toString());
    // The message comes from the server's answer, and the send page stays on top.
    assertEquals("A feltöltött fájl nem JPEG kép.", shadowOf(refusal).getMessage().toString());
    assertTrue(page() instanceof PhotoSendPage);
  }

  @Test
  public void theCameraKeyWaitsForARecipe() {
    // At the root there is no recipe, so CAMERA pushes nothing.
    key(KeyEvent.KEYCODE_CAMERA);
    assertTrue(pageStack().isRootPage());
    openRecipe("omlett");
    key(KeyEvent.KEYCODE_CAMERA);
    key(KeyEvent.KEYCODE_CAMERA);
    assertTrue(page() instanceof PhotoPage);
    // openRecipe leaves three pages (root, search, recipe); two CAMERA presses bring the stack to
    // five, with a PhotoPage on top.
    assertEquals(5, pageStack().size());
  }
}
