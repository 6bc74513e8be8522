/*
 * This activity lets the user compose a post by picking a category in a spinner, typing comments
 * and attaching camera photos, and then sends it. To add a photo, captureImage checks permissions
 * and records the target file path in cameraImagePath. onActivityResult then adds a thumbnail
 * container tagged with that path, and ImageViewerAsyncTask decodes a downsampled bitmap for it in
 * the background. To send, doUploadProcess checks the location permission and reads the last known
 * location. doPosting then collects the image tags, writes a Post under a newly pushed key, and on
 * success starts the file uploads and closes the screen. Permission results come back through
 * onRequestPermissionsResult, keyed by the two request codes.
 */
package com.talvitix.app.views.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatSpinner
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.talvitix.app.BuildConfig.APPLICATION_ID
import com.talvitix.app.R
import com.talvitix.app.models.Post
import com.talvitix.app.utils.Constants
import com.talvitix.app.utils.fileToUri
import com.talvitix.app.utils.filePathToUri

import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PostActivty : BaseActivity() {
    /**
     * Request code for the camera intent; onActivityResult reacts only to results that carry it.
     */
    private val REQUEST_IMAGE_CAPTURE = 1001
    /**
     * Absolute path of the file the camera app is asked to write to; it stays null until the first
     * capture, and while it is null onActivityResult ignores camera results.
     */
    private var cameraImagePath: String? = null

    /**
     * These two codes tell onRequestPermissionsResult whether a grant belongs to the
     * camera/storage flow or to the location flow.
     */
    private val REQUEST_PERMISSIONS_CAMERA_RC = 31
    private val REQUEST_PERMISSIONS_LOCATION_RC = 32

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Set in onCreate; its uid becomes the author of each Post created here.
     */
    lateinit var user: FirebaseUser
    private lateinit var storageRef: StorageReference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_post)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // reset the text
        findViewById<TextInputEditText>(R.id.comments).setText(null)
        findViewById<AppCompatButton>(R.id.btn_send).setOnClickListener { doUploadProcess() }
        findViewById<AppCompatButton>(R.id.btn_capture).setOnClickListener { captureImage() }

        // The spinner shows dropdown_list_ta, but doPosting stores the entry at the same index of
        // dropdown_list, so both arrays must keep the same length and order.
        findViewById<AppCompatSpinner>(R.id.dropdown).adapter = ArrayAdapter(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                resources.getStringArray(R.array.dropdown_list_ta)
        )

        // The !! makes onCreate throw when no user is signed in.
        user = FirebaseAuth.getInstance().currentUser!!
        storageRef = FirebaseStorage.getInstance().reference
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
    }

    override fun onStart() {
        super.onStart()
        // The returned Boolean is ignored here; the call only triggers the permission request each
        // time the screen becomes visible.
        checkLocationPermission()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // For the camera, captureImage is retried only when every requested permission was
        // granted, so the user does not have to tap capture again.
        if (requestCode == REQUEST_PERMISSIONS_CAMERA_RC) {
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                captureImage()
            }
        } else if (requestCode == REQUEST_PERMISSIONS_LOCATION_RC) {
            if (grantResults.isEmpty()) {
                // If user interaction was interrupted, the permission request is cancelled and you receive empty arrays.
                Log.i("TAG", "User interaction was cancelled.")
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                getLastLocation()
            } else {
                // Permission denied.
                showSnackbar(R.string.permission_denied_explanation, R.string.settings, View.OnClickListener {
                    // Build intent that displays the App settings screen.
                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    // The package Uri makes the settings screen open on this app's own details
                    // page.
                    val uri = Uri.fromParts("package", APPLICATION_ID, null)
                    intent.data = uri
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                })
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled capture or any other request code adds nothing, and the path from the last
        // captureImage call is used.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_IMAGE_CAPTURE && cameraImagePath != null) {
            val container = layoutInflater.inflate(R.layout.image_view, null)
            // The tag holds the file path; doPosting later reads it back to build the upload list,
            // so each child of view_image_list must carry a String tag.
            container.tag = cameraImagePath

            findViewById<LinearLayout>(R.id.view_image_list).addView(container)

            container.findViewById<ImageButton>(R.id.btn_delete).setOnClickListener {
                // Only the view is removed; the image file in DCIM is left on disk.
                findViewById<LinearLayout>(R.id.view_image_list).removeView(container)
            }

            val imageView = container.findViewById<ImageView>(R.id.image_view)
            // The WeakReference lets the ImageView be released if the activity goes away before
            // decoding finishes.
            ImageViewerAsyncTask(WeakReference(imageView), cameraImagePath).execute()
        }
    }

    /**
     * Starts the camera to capture an image into a new file in the DCIM folder
     */
    fun captureImage() {
        // When permissions are missing, a request or rationale dialog is started and this returns;
        // after a grant, onRequestPermissionsResult calls captureImage again.
        if (!checkCaptureImagePermission()) {
            return
        }

        // The timestamp runs from a two-digit year down to milliseconds, so each capture gets its
        // own file name unless two happen in the same millisecond.
        val sdf = SimpleDateFormat("yyMMddHHmmssSSS", Locale.getDefault())
        val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)

        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }

        val imageFile = File(storageDir, "IMG_${sdf.format(Date())}.jpg")
        // The path is stored before launching because the camera app writes the full image to
        // EXTRA_OUTPUT; onActivityResult uses this path rather than the returned intent data.
        cameraImagePath = imageFile.absolutePath

        val pictureIntent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
        pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileToUri(this, imageFile))
        startActivityForResult(pictureIntent, REQUEST_IMAGE_CAPTURE)
    }

    /**
     * Only reports when no location is available; the value itself is not kept, and
     * doUploadProcess fetches it again when sending.
     */
    @SuppressLint("MissingPermission") // Called once the location permission was granted
    private fun getLastLocation() {
        fusedLocationClient.lastLocation.addOnCompleteListener(this) { task ->
            if (!task.isSuccessful || task.result == null) {
                showSnackbar(R.string.no_location_detected)
            }
        }
    }

    private fun doUploadProcess() {
        // Without permission the request starts and the user must tap send again, because a
        // location grant only calls getLastLocation.
        if (!checkLocationPermission()) {
            return
        }

        // Progress stays visible across the asynchronous lookup and is hidden either in the
        // failure branch here or by doPosting.
        showProgress()
        fusedLocationClient.lastLocation.addOnCompleteListener(this) { task ->
            if (task.isSuccessful && task.result != null) {
                // Coordinates are passed as a two-element list in the order latitude, longitude.
                doPosting(arrayListOf(task.result!!.latitude, task.result!!.longitude))
            } else {
                hideProgress()
                showSnackbar(R.string.no_location_detected)
            }
        }
    }

    private fun doPosting(locationCoordinates: ArrayList<Double>) {
        showProgress()

        val imageNames = ArrayList<String>()
        val imageUriList = ArrayList<Uri>()

        (0 until findViewById<LinearLayout>(R.id.view_image_list).childCount).forEach {
            val container = findViewById<LinearLayout>(R.id.view_image_list).getChildAt(it)
            val imageUri = filePathToUri(this, container.tag as String)
            imageNames.add(imageUri.lastPathSegment)
            imageUriList.add(imageUri)
        }

        val dbRef = FirebaseDatabase.getInstance().getReference(Constants.FBD_REF_POST)
        // push() creates a new unique child key; if it is null, nothing is written.
        val id = dbRef.push().key ?: return

        // The spinner's selected index picks the stored value from dropdown_list, not the
        // displayed label.
        val dropdown = resources.getStringArray(R.array.dropdown_list)[findViewById<AppCompatSpinner>(R.id.dropdown).selectedItemPosition]
        val comments = findViewById<TextInputEditText>(R.id.comments).text.toString()

        val post = Post(dropdown, comments, user.uid, imageNames, locationCoordinates)
        dbRef.child(id)
            .setValue(post)
            .addOnSuccessListener {
                // Uploads start only after the database write succeeds; the activity finishes at
                // once, and upload outcomes are only logged.
                uploadFiles(imageUriList)
                Toast.makeText(this, getString(R.string.posted_success), Toast.LENGTH_SHORT).show()
                hideProgress()
                finish()
            }
            .addOnFailureListener {
                // On failure the screen stays open with its inputs intact, so the user can send
                // again.
                Toast.makeText(this, "Failed", Toast.LENGTH_SHORT).show()
                hideProgress()
            }
    }

    /**
     * Decodes a reduced-size bitmap off the main thread and shows it in the referenced ImageView;
     * a null path yields no bitmap.
     */
    class ImageViewerAsyncTask(val imageView: WeakReference<ImageView>, val file: String?): AsyncTask<Unit, Unit, Bitmap>() {
        override fun doInBackground(vararg args: Unit): Bitmap? {
            val file = file ?: return null

            val options = BitmapFactory.Options()
            // The first decode only fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(file, options)

            // Halve the sample size while both dimensions stay at least 100 px
            var scale = 1
            // Example with a 4000x3000 image: halving continues through 2000x1500, 1000x750,
            // 500x375 and 250x187; at scale 16 the next check gives 125x93, and 93 is below 100,
            // so inSampleSize is 16 and the bitmap is about 250x187.
            while (options.outWidth / scale / 2 >= 100 && options.outHeight / scale / 2 >= 100) {
                scale *= 2
            }

            options.inJustDecodeBounds = false
            options.inSampleSize = scale
            return BitmapFactory.decodeFile(file, options)
        }

        override fun onPostExecute(result: Bitmap?) {
            super.onPostExecute(result)
            // The bitmap is set only if decoding succeeded and the view still exists.
            if (result != null && imageView.get() != null) {
                imageView.get()!!.setImageBitmap(result)
            }
        }
    }

    /**
     * Returns true when the fine location permission is already held or the API level is below 23,
     * which has no runtime permissions; returns false when a request or rationale dialog was
     * started, and the answer then arrives in onRequestPermissionsResult.
     */
    private fun checkLocationPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissionList = ArrayList<String>()
            if (this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION)
            }

            if (permissionList.size != 0) {
                // request the permission
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // OK sends the permission request and Cancel does nothing; touching outside
                    // the dialog does not dismiss it, so the user must choose one.
                    AlertDialog.Builder(this)
                        .setTitle("Permission")
                        .setMessage("Location permission is required")
                        .setPositiveButton(R.string.ok) { _, _ -> requestPermissions(permissionList.toTypedArray(), REQUEST_PERMISSIONS_LOCATION_RC) }
                        .setNegativeButton(R.string.cancel, null)
                        .show()
                        .setCanceledOnTouchOutside(false)
                } else {
                    requestPermissions(permissionList.toTypedArray(), REQUEST_PERMISSIONS_LOCATION_RC)
                }
            } else {
                return true
            }
        } else {
            return true
        }

        return false
    }

    /**
     * Checks the camera and storage read/write permissions
     */
    private fun checkCaptureImagePermission(): Boolean {
        // Only the missing ones of camera, read and write storage are requested, all in one batch;
        // a rationale is shown if any of them needs one, and the return value follows the same
        // rules as checkLocationPermission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissionList = ArrayList<String>()
            if (this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.CAMERA)
            }

            if (this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }

            if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }

            if (permissionList.size != 0) {
                // request the permission
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                        || shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
                        || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder(this)
                        .setTitle("Permission")
                        .setMessage("Camera & Storage read/write permission is required")
                        .setPositiveButton(R.string.ok) { _, _ -> requestPermissions(permissionList.toTypedArray(), REQUEST_PERMISSIONS_CAMERA_RC) }
                        .setNegativeButton(R.string.cancel, null)
                        .show()
                        .setCanceledOnTouchOutside(false)
                } else {
                    requestPermissions(permissionList.toTypedArray(), REQUEST_PERMISSIONS_CAMERA_RC)
                }
            } else {
                return true
            }
        } else {
            return true
        }

        return false
    }

    /**
     * Each file goes to FBS_REF_POST under its own file name, matching the names stored in the
     * post; the uploads run independently, and success or failure is only logged.
     */
    private fun uploadFiles(imageUriList: ArrayList<Uri>) {
        for (imageUri in imageUriList) {
            // Get a reference to store the file in the post storage folder
            val fileRef = storageRef.child(Constants.FBS_REF_POST).child(imageUri.lastPathSegment)

            // Upload file to Firebase Storage
            Log.d("TAG", "uploadFromUri:dst:" + fileRef.path)
            fileRef.putFile(imageUri)
                .addOnSuccessListener { taskSnapshot ->
                    // Upload succeeded
                    Log.d("TAG", "uploadFromUri: getDownloadUri success:" + imageUri.lastPathSegment)
                }.addOnFailureListener { exception ->
                    // Upload failed
                    Log.w("TAG", "uploadFromUri:onFailure:" + imageUri.lastPathSegment, exception)
                }
        }
    }

}
