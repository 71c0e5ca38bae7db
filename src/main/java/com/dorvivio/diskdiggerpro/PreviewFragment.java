/*
 * Shows a preview of one recoverable file inside a container view owned by the host activity,
 * which slides up to show and down to hide. The container is looked up in onActivityCreated() and
 * stays null before that, so the container methods do nothing until then. showPreview() builds the
 * preview on a background thread while the scan is paused, then posts the resulting Bundle to the
 * UI thread, where displayResult() fills in the image and info text.
 */
package com.dorvivio.diskdiggerpro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvivio.diskdiggerpro.views.ImagePreviewView;
import com.recover.formattedsdcardgk.R;

public class PreviewFragment extends Fragment
{
    private ImagePreviewView previewImage;
    private ProgressBar progressBar;
    private TextView infoText;
    /**
     * The activity's view holding this fragment, not the fragment's own root; it is null until
     * onActivityCreated() assigns it.
     */
    private View container;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_preview, container, false);

        previewImage = view.findViewById(R.id.preview_image);
        progressBar = view.findViewById(R.id.preview_progress_bar);
        infoText = view.findViewById(R.id.info_text);

        Toolbar toolbar = view.findViewById(R.id.preview_toolbar);
        toolbar.inflateMenu(R.menu.menu_preview);
        toolbar.setOnMenuItemClickListener(item ->
        {
            // Only the close item is handled; returning false for any other item leaves it to
            // other handlers.
            if (item.getItemId() == R.id.menu_close_preview)
            {
                hideWithAnimation();
            }
            else
            {
                return false;
            }
            return true;
        });

        toolbar.setNavigationIcon(null);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Looked up here rather than in onCreateView() because it belongs to the activity's
        // layout, which exists once the activity is created.
        container = getActivity().findViewById(R.id.preview_fragment_container);

        // Consume clicks on the container.
        container.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });
        // The preview starts hidden; showWithAnimation() reveals it.
        container.setVisibility(View.GONE);

    }

    public void setContainerHeight(int height)
    {
        // The container is only set in onActivityCreated(), so earlier calls do nothing.
        if (container == null)
            return;

        // The cast requires the container's layout params to be FrameLayout params; other params
        // throw ClassCastException.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)container.getLayoutParams();
        lp.height = height;
        container.setLayoutParams(lp);
    }

    public void showWithAnimation()
    {
        // Returns early when already visible, so a repeated call does not restart the slide.
        if (container == null || container.getVisibility() == View.VISIBLE)
            return;

        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_vert_up);

        anim.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationStart(Animation animation)
            {
            }

            public void onAnimationEnd(Animation animation)
            {
            }

            public void onAnimationRepeat(Animation animation)
            {
            }
        });

        // Made visible before the slide: a GONE view is not drawn, so its animation would never start.
        container.setVisibility(View.VISIBLE);
        container.startAnimation(anim);

    }

    public void setContainerVisibility(int visibility)
    {
        if (container == null)
            return;

        container.setVisibility(visibility);
    }

    public void hideWithAnimation()
    {
        // Returns early when already GONE, so hiding a hidden preview does nothing.
        if (container == null || container.getVisibility() == View.GONE)
            return;

        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_vert_down);

        anim.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationStart(Animation animation)
            {
            }

            public void onAnimationEnd(Animation animation)
            {
                // View animations move only the drawing, not the view, so without this the
                // container would reappear where it was once the slide ends.
                container.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation)
            {
            }
        });

        container.startAnimation(anim);
    }

    public boolean isContainerVisible()
    {
        // Returns true when the container has not been looked up yet, so callers see it as visible
        // before onActivityCreated().
        return container == null || container.getVisibility() == View.VISIBLE;
    }

    public void showPreview(final RecoverableFile recoverableFile)
    {
        try
        {
            // Hides the previous preview and shows the spinner until the new result arrives.
            previewImage.setVisibility(View.INVISIBLE);
            infoText.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            Thread thread = new Thread()
            {
                public void run()
                {
                    // Pause while the preview is built, unless already paused.
                    boolean shouldPause = !DiskDiggerApplication.getInstance().isScanPaused();
                    if (shouldPause)
                        DiskDiggerApplication.getInstance().pauseScan();
                    // Runs off the UI thread; the returned Bundle carries the "info" text and
                    // "bitmap" that displayResult() reads.
                    final Bundle result = recoverableFile.getFileType().getPreview(DiskDiggerApplication.getInstance().getDiskImage(), recoverableFile);
                    // Resumes only if this thread paused the scan, so a scan that was already
                    // paused stays paused.
                    if (shouldPause)
                        DiskDiggerApplication.getInstance().resumeScan();

                    // Posting through a view runs displayResult() on the UI thread, the only
                    // thread allowed to touch these views.
                    previewImage.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            displayResult(result);
                        }
                    });
                }
            };
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void displayResult(Bundle result)
    {
        try
        {
            // A null result throws here and is caught below, leaving the spinner showing and the
            // image hidden.
            String info = result.getString("info");
            // With no info string, the text stays invisible as set in showPreview().
            if (info != null)
            {
                infoText.setText(info);
                infoText.setVisibility(View.VISIBLE);
            }

            previewImage.setImageBitmap(result.getParcelable("bitmap"));
            previewImage.setVisibility(View.VISIBLE);
            previewImage.invalidate();
            // The spinner is hidden only after the image is set, so it covers the whole load.
            progressBar.setVisibility(View.INVISIBLE);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
