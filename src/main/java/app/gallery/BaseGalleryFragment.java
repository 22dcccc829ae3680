/*
 * Shows a pager over a list of image URLs. onCreate reads the URLs and the start index from the
 * arguments. onCreateView inflates the gallery layout on black and titles the action bar.
 * onActivityCreated, once the view exists, binds an ImagePagerAdapter to the pager and jumps to
 * the start page. The protected fields are shared with subclasses and set in that lifecycle order,
 * so the adapter always gets the URLs read in onCreate.
 */
package app.gallery;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ui.BaseActivity;
import app.ui.LayoutIds;
import app.AppFragment;
import app.ui.ViewIds;

/**
 * Shows the argument images in a swipeable pager on a black background.
 */
public class BaseGalleryFragment extends Fragment implements AppFragment {
    /**
     * Null when the arguments lack imageList; the adapter then receives null.
     */
    protected String[] imageUrls;
    /**
     * Used as a page index; getLong gives 0 when the argument is absent, so the first page opens.
     */
    protected long imageId;
    protected ViewPager viewPager;
    protected PagerAdapter pagerAdapter;

    /**
     * The host activity must be a BaseActivity, or this cast throws.
     */
    public ActionBar getToolbar() {
        return ((BaseActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The pager starts at imageId, cast to int and used as a page index.
        if(getView() != null) {
            this.viewPager = (ViewPager) getView().findViewById(ViewIds.PAGER);
            this.pagerAdapter = new ImagePagerAdapter(getActivity(), imageUrls);

            this.viewPager.setAdapter(pagerAdapter);
            this.viewPager.setCurrentItem((int) imageId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must carry imageList and imageId; without an arguments bundle this throws.
        this.imageUrls = this.getArguments().getStringArray("imageList");
        this.imageId = this.getArguments().getLong("imageId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View fragment = inflater.inflate(LayoutIds.GALLERY, container, false);
        // Toolbar setup is skipped when the activity has no action bar.
        if (getToolbar() != null) {
            getToolbar().setTitle("Gallery");
            getToolbar().show();
        }

        fragment.setBackgroundColor(Color.BLACK);
        return fragment;
    }

}
