/*
 * Keeps a dialog in step with the upload repository's selected photos. Each resume and each
 * removal rereads the photos whose status is Selected and whose type is Photo, then refills the
 * adapter and sets the add-more button's visibility from the count. Add more swaps this dialog for
 * the photo source dialog and passes on the smart action type from the arguments. Send hands the
 * selection to SmartActionResultsDelegate. Cancelling, or reaching an empty list, completes the
 * photo action and deletes the selected photos. Every exit dismisses the dialog and clears the
 * activity's smart action through SmartActionRouter.
 */
package co.lorbemex.android.smartaction.ui.photo.selected

import android.app.Dialog
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.lorbemex.android.R
import co.lorbemex.android.app.common.BaseDialogFragment
import co.lorbemex.android.app.common.DialogBuilderImpl
import co.lorbemex.android.clean.presentation.psa.PsaPresenter
import co.lorbemex.android.commons.domain.MediaFile
import co.lorbemex.android.data.repository.UploadRepository
import co.lorbemex.android.extensions.sizeDialogToScreen
import co.lorbemex.android.internal.UjetInternal
import co.lorbemex.android.smartaction.helper.SmartActionResultsDelegate
import co.lorbemex.android.smartaction.manager.SmartActionManager
import co.lorbemex.android.smartaction.routers.SmartActionRouter
import co.lorbemex.android.smartaction.ui.photo.source.PhotoSourceDialogFragment
import co.lorbemex.android.ui.button.FancyButton
import co.lorbemex.android.ui.style.UjetViewStyler

/**
 * Reviews the photos selected for a photo smart action: remove any of them, add more (up to
 * four) through the photo source dialog, or send them.
 */
class PhotoSelectedDialogFragment : BaseDialogFragment() {

    /**
     * Set in onCreate. If it stays null, loading finds no photos and so ends the action, and
     * removing a photo does nothing.
     */
    private var uploadRepository: UploadRepository? = null
    /**
     * Set in onCreateDialog and cleared in onDestroyView, so calls through them outside that
     * window are skipped.
     */
    private var adapter: SelectedPhotosAdapter? = null
    private var addMoreButton: FancyButton? = null

    // Smart action type passed in the fragment arguments, handed back to the photo source dialog
    private var smartActionType: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = context ?: return

        // A missing argument and a null result both become the empty string, which showPhotoSource
        // reads as having no type.
        smartActionType = arguments?.getString("ujet_smart_action_type", "") ?: ""
        uploadRepository = UjetInternal.getCurrentUploadRepository(context)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogBuilder = DialogBuilderImpl(this, ujetStyle).apply {
            contentResId = R.layout.ujet_dialog_selected_photo
            title = getString(R.string.ujet_photo_selected_title)
            message = getString(R.string.ujet_photo_selected_description)
            dialogHeight = WindowManager.LayoutParams.WRAP_CONTENT
        }
        dialogBuilder.setCancelable(false)
        val dialog = dialogBuilder.sizeDialogToScreen(requireContext()).build()

        dialog.findViewById<TextView>(R.id.description)?.let {
            UjetViewStyler.overrideTypeface(ujetStyle, it)
            UjetViewStyler.styleSecondaryText(ujetStyle, it)
        }

        // Each thumbnail's remove button calls removePhoto, which deletes the photo from the
        // repository and reloads the list.
        val photosAdapter = SelectedPhotosAdapter { photo -> removePhoto(photo) }
        adapter = photosAdapter
        dialog.findViewById<RecyclerView>(R.id.photos_recycler_view)?.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = photosAdapter
        }

        // Kept so loadSelectedPhotos can hide it once the photo limit is reached.
        addMoreButton = dialog.findViewById<FancyButton>(R.id.add_more)?.also { button ->
            UjetViewStyler.styleInvertedButton(ujetStyle, button)
            button.setOnClickListener { showPhotoSource() }
        }

        dialog.findViewById<FancyButton>(R.id.send)?.also { button ->
            UjetViewStyler.stylePrimaryButton(ujetStyle, button)
            button.setOnClickListener { sendPhotos() }
        }

        return dialog
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on every resume so the list matches the repository; with no photo left the
        // action ends.
        loadSelectedPhotos()
    }

    /**
     * Leaving without sending ends the photo action and drops the selected photos.
     */
    override fun onCancelled() {
        cancelPhotos()
    }

    private fun loadSelectedPhotos() {
        val photos = uploadRepository?.filterByStatusAndType(MediaFile.Status.Selected, MediaFile.Type.Photo)
        // An empty or missing list ends the action instead of leaving an empty dialog open.
        if (photos.isNullOrEmpty()) {
            cancelPhotos()
            return
        }
        adapter?.setPhotos(photos)
        // Example: 3 photos gives 3 < 4, so add more shows; at 4 photos it is gone.
        addMoreButton?.visibility = if (photos.size < MAX_PHOTOS) View.VISIBLE else View.GONE
    }

    private fun removePhoto(photo: MediaFile) {
        val repository = uploadRepository ?: return
        // A photo without a local id is not removed, but the list is still reloaded. Removing the
        // last photo makes that reload cancel the action.
        photo.localId?.let { localId ->
            repository.removeByLocalId(localId)
        }
        loadSelectedPhotos()
    }

    private fun showPhotoSource() {
        val fragmentManager = parentFragmentManager
        if (!isAdded) {
            return
        }
        // This dialog is dismissed before the source dialog is added, so only one of them is
        // shown; the manager read above adds the new one.
        dismissAllowingStateLoss()
        // An empty type opens the source dialog without arguments; otherwise newInstance passes
        // the type on.
        val photoSource = if (smartActionType.isEmpty()) {
            PhotoSourceDialogFragment()
        } else {
            PhotoSourceDialogFragment.newInstance(smartActionType)
        }
        fragmentManager.beginTransaction()
            .add(photoSource, "PhotoSourceDialogFragment")
            .commit()
    }

    private fun sendPhotos() {
        // Sends with the flag set to false. The cast gives null when no result callback is set,
        // and throws ClassCastException if the callback is not a PsaPresenter.
        SmartActionResultsDelegate.sendMedia(
            MediaFile.Type.Photo,
            false,
            SmartActionManager.resultCallback as PsaPresenter?
        )
        // Dismissing also clears the smart action from the activity, so the flow ends right after
        // sending.
        dismissDialog()
    }

    /**
     * Order: the photo action is completed, then the selected photo files are removed from the
     * repository, then the dialog closes.
     */
    private fun cancelPhotos() {
        SmartActionManager.completeSmartAction("photo")
        uploadRepository?.removeMediaFiles(MediaFile.Status.Selected, MediaFile.Type.Photo)
        dismissDialog()
    }

    /**
     * Shared by send and cancel. The router call is skipped when the fragment has no activity.
     */
    private fun dismissDialog() {
        dismissAllowingStateLoss()
        activity?.let {
            SmartActionRouter.clearSmartAction(it)
        }
    }

    /**
     * Drops the view references so a later reload touches no stale adapter or button.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        adapter = null
        addMoreButton = null
    }

    /**
     * Shows each selected photo's thumbnail with a button that removes it.
     */
    private class SelectedPhotosAdapter(
        private val onRemove: (MediaFile) -> Unit
    ) : RecyclerView.Adapter<SelectedPhotosAdapter.PhotoViewHolder>() {

        /**
         * The adapter's own list: setPhotos replaces its contents, so repository changes show only
         * after the next load.
         */
        private val photos = ArrayList<MediaFile>()

        fun setPhotos(photos: List<MediaFile>) {
            this.photos.clear()
            this.photos.addAll(photos)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.ujet_layout_photo_candidate, parent, false)
            return PhotoViewHolder(view)
        }

        override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
            val photo = photos[position]
            // Falls back to the full-size file when there is no thumbnail. With neither file, or a
            // file that fails to decode, the bitmap is null and the image is cleared.
            val thumbnail = photo.thumbnailFilename ?: photo.filename
            holder.image?.setImageBitmap(thumbnail?.let { BitmapFactory.decodeFile(it) })
            holder.image?.contentDescription = photo.originalFilename
            // The listener is reset on every bind, since holders are recycled for other photos.
            holder.remove?.setOnClickListener { onRemove(photo) }
        }

        override fun getItemCount(): Int = photos.size

        class PhotoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val image: ImageView? = view.findViewById(R.id.photo_image_view)
            val remove: ImageButton? = view.findViewById(R.id.remove)
        }
    }

    private companion object {
        /**
         * Count at which add more is hidden; below it the button shows.
         */
        const val MAX_PHOTOS = 4
    }
}
