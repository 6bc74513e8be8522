/*
 * Drives the post screen with a FirebaseUser set directly: permissions are granted through
 * Robolectric before each start, the camera is played by writing a JPEG to the file whose Uri the
 * screen handed out and returning RESULT_OK, and results are read from the in-memory database, the
 * storage bucket folder, toasts, snackbars and the started intents.
 */
package com.talvitix.app.views.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.support.v4.content.FileProvider
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.talvitix.app.R
import com.talvitix.app.models.Post
import com.talvitix.app.utils.Constants
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PostActivtyTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * In the order the screen requests them, which assertArrayEquals compares element by element.
     */
    private val cameraPermissions = arrayOf(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    /**
     * The posts node of the in-memory database, keyed by push id, or null before any post.
     */
    private val posts get() = FirebaseDatabase.getInstance().getReference(Constants.FBD_REF_POST).value as Map<*, *>?

    @Before
    fun signIn() {
        // FirebaseUser can be set directly here; uid-1 becomes the uid saved with a post.
        FirebaseAuth.getInstance().currentUser = FirebaseUser("uid-1")
        // Thumbnails decode at once, to be shown at the next idle
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // As on a device, DCIM lies in external storage, which each test has a new one of; FileProvider
        // keeps the roots it read in a static cache
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private fun start(vararg granted: String): PostActivty {
        // Granted before the activity is built, since the screen checks permissions while
        // starting.
        shadowOf(app).grantPermissions(*granted)
        return Robolectric.buildActivity(PostActivty::class.java).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Null when no snackbar is showing.
     */
    private fun snackbarText(activity: Activity) =
            activity.findViewById<TextView>(android.support.design.R.id.snackbar_text)?.text?.toString()

    /** Takes a 400x400 photo with the camera that the activity started, as the camera app would answer. */
    private fun capturePhoto(activity: Activity): File {
        // Takes the camera intent that the activity started for a result off Robolectric's queue.
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.talvitix.app.fileprovider", output.authority)
        // The test writes the photo into DCIM under the Uri's last segment, the place the screen
        // expects to read it from.
        val photo = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), output.lastPathSegment!!)
        photo.outputStream().use {
            // A blank 400 by 400 bitmap compressed to JPEG at quality 90.
            Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // RESULT_OK with no data, since a camera given EXTRA_OUTPUT writes the file instead of
        // returning the image.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        idle()
        return photo
    }

    @Test
    fun mainActivityButtonOpensPostScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btn_post).performClick()

        assertEquals(PostActivty::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun capturedPhotoShowsSmallAndDeleteTakesItOff() {
        val activity = start(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.findViewById<View>(R.id.btn_capture).performClick()
        // Without camera and storage permissions, a tap asks for all three, in this order.
        assertArrayEquals(cameraPermissions, shadowOf(activity).lastRequestedPermission.requestedPermissions)

        shadowOf(app).grantPermissions(*cameraPermissions)
        // Robolectric doesn't answer permission requests, so the test grants them and calls the
        // callback itself.
        activity.onRequestPermissionsResult(31, cameraPermissions, IntArray(3) { PackageManager.PERMISSION_GRANTED })
        val photo = capturePhoto(activity)

        val list = activity.findViewById<LinearLayout>(R.id.view_image_list)
        // Each row of the list is tagged with the full path of its photo.
        assertEquals(photo.path, list.getChildAt(0).tag)
        val thumbnail = (list.findViewById<ImageView>(R.id.image_view).drawable as BitmapDrawable).bitmap
        // The 400-pixel photo shows as a 100-pixel thumbnail.
        assertEquals(100, thumbnail.width)
        list.findViewById<ImageButton>(R.id.btn_delete).performClick()
        assertEquals(0, list.childCount)
    }

    @Test
    fun captureExplainsFirstWhereAndroidAsks() {
        val activity = start(Manifest.permission.ACCESS_FINE_LOCATION)
        // When Android says to explain first, a tap shows a dialog and requests nothing yet.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        activity.findViewById<View>(R.id.btn_capture).performClick()
        assertNull(shadowOf(activity).lastRequestedPermission)

        // button1 is the dialog's positive button; pressing it makes the request.
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        idle()
        assertArrayEquals(cameraPermissions, shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun sendStoresPostAndUploadsPhotos() {
        // Every permission is granted, so the tap opens the camera straight away.
        val activity = start(Manifest.permission.ACCESS_FINE_LOCATION, *cameraPermissions)
        activity.findViewById<View>(R.id.btn_capture).performClick()
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 13.08; longitude = 80.27 }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        val photo = capturePhoto(activity)
        // Position 1 of the dropdown is stored as its text, Road damage.
        activity.findViewById<Spinner>(R.id.dropdown).setSelection(1)
        activity.findViewById<TextView>(R.id.comments).text = "Pothole near the school"
        val before = posts?.keys ?: emptySet<Any>()

        activity.findViewById<View>(R.id.btn_send).performClick()
        idle()

        // Exactly one new entry must appear, under a push id the test doesn't know beforehand.
        val added = posts!!.filterKeys { it !in before }.values.single()
        // Only the photo's file name is kept in the post, with latitude then longitude.
        assertEquals(Post("Road damage", "Pothole near the school", "uid-1", listOf(photo.name), listOf(13.08, 80.27)), added)
        val uploaded = File(FirebaseStorage.getInstance().bucket, "${Constants.FBS_REF_POST}/${photo.name}")
        assertArrayEquals(photo.readBytes(), uploaded.readBytes())
        assertEquals(app.getString(R.string.posted_success), ShadowToast.getTextOfLatestToast())
        // Success shows a toast and closes the screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sendWithoutLocationStoresNothing() {
        // Location is granted but no provider knows a position, so send only shows a snackbar.
        val activity = start(Manifest.permission.ACCESS_FINE_LOCATION)
        val before = posts?.size

        activity.findViewById<View>(R.id.btn_send).performClick()
        idle()

        assertEquals(app.getString(R.string.no_location_detected), snackbarText(activity))
        // The number of posts, null or not, is unchanged.
        assertEquals(before, posts?.size)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun deniedLocationOffersAppSettings() {
        // With nothing granted, starting asks for fine location only.
        val activity = start()
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                shadowOf(activity).lastRequestedPermission.requestedPermissions)

        activity.onRequestPermissionsResult(32, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                intArrayOf(PackageManager.PERMISSION_DENIED))
        // idle() lets the snackbar appear.
        idle()
        assertEquals(app.getString(R.string.permission_denied_explanation), snackbarText(activity))
        // The snackbar's action opens this app's page in system settings.
        activity.findViewById<View>(android.support.design.R.id.snackbar_action).performClick()

        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:com.talvitix.app"), settings.data)
        // NEW_TASK is the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, settings.flags)
    }

    @Test
    fun upFinishes() {
        val activity = start(Manifest.permission.ACCESS_FINE_LOCATION)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.single { it is ImageButton }.performClick()

        assertTrue(activity.isFinishing)
    }
}
