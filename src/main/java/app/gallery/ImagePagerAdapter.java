/*
 * Supplies a ViewPager with one ImageView per file path, decoding each image when its page is
 * created and removing the view when the page is destroyed. The view itself is the page key, as
 * isViewFromObject compares identity.
 */
package app.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import app.util.BitmapUtils;

public class ImagePagerAdapter extends PagerAdapter {
    private Context context;
    private String[] imageUrls;

    public ImagePagerAdapter(Context context, String[] imageUrls) {
        this.context = context;
        this.imageUrls = imageUrls;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ImageView) object);
    }

    @Override
    public int getCount() {
        return imageUrls.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView root = new ImageView(context);
        root.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Decodes on the calling thread; a path that cannot be decoded gives null, which leaves
        // the view empty.
        root.setImageBitmap(BitmapUtils.decodeSampledBitmap(imageUrls[position]));
        container.addView(root, 0);
        return root;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
