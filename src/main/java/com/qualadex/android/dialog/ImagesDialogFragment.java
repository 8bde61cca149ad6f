/*
 * Builds an overlay that lists images one under the other. newInstance stores the image list in
 * the arguments. onCreateView adds one full-width ImageView per entry to images_holder and has
 * Picasso load into it, preferring the path Utils.getImagePathIfExists returns over the given
 * string. A click on the close button reaches onClick, which dismisses the overlay.
 */
package com.qualadex.android.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.Debug;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Full-screen overlay showing a list of images (e.g. a mnemonic's), one under the other, each
 * from its local copy when there is one. The close button dismisses it.
 */
public class ImagesDialogFragment extends SuperDialogFragment implements View.OnClickListener {

    private static final String ARGS_IMAGES = "args_images";

    public static ImagesDialogFragment newInstance(@NonNull ArrayList<String> images) {
        Debug.v("images: %s", images);
        ImagesDialogFragment fragment = new ImagesDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(ARGS_IMAGES, images);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Debug.v();
        // mDialogLayout and mContext are inherited from SuperDialogFragment.
        mDialogLayout = inflater.inflate(R.layout.fragment_images_dialog, container, false);
        mDialogLayout.findViewById(R.id.btn_close).setOnClickListener(this);
        LinearLayout holder = mDialogLayout.findViewById(R.id.images_holder);
        // The list comes only from newInstance, so the fragment has to be created through it.
        ArrayList<String> images = getArguments().getStringArrayList(ARGS_IMAGES);
        for (String image : images) {
            ImageView imageView = new ImageView(mContext);
            imageView.setAdjustViewBounds(true);
            imageView.setContentDescription(getString(R.string.image));
            // The width fills the holder and the height wraps; with adjustViewBounds, the height
            // follows the image's aspect ratio.
            holder.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // A non-null result is used as the source; a null result falls back to the string as
            // given.
            String localImage = Utils.getImagePathIfExists(mContext, image, true);
            Picasso.get().load(localImage != null ? localImage : image).into(imageView);
        }
        return mDialogLayout;
    }

    @Override
    public void onClick(View view) {
        Debug.v();
        dismiss();
    }
}
