/*
 * Shows a comment's images full screen in a swipeable pager, starting at the CurrentIndex extra,
 * with the comment text below and a position/total counter in the title. The inner adapter reads
 * the activity's imageData and inflater, loads each page's image with Glide, and lets a tap on a
 * photo toggle the top bar. Both fields are set in onCreate before the adapter is attached, since
 * the pager pulls pages from the adapter.
 */
package com.brinonor.android.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.OnPhotoTapListener
import com.github.chrisbanes.photoview.PhotoView
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.bean.CommentImage
import com.brinonor.android.bean.GetProductCommentListReturnInfo
import com.brinonor.android.view.widget.PhotoViewPager

class PhotoPreviewActivity : BaseActivity() {

    /**
     * Stays null when the CommentInfo extra is missing, and the adapter then reports zero pages.
     */
    private var imageData: ArrayList<CommentImage>? = null
    private lateinit var adapter: PhotoPreviewAdapter
    private lateinit var inflater: LayoutInflater

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_preview)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        inflater = layoutInflater

        val commentInfo = intent.getParcelableExtra<GetProductCommentListReturnInfo>("CommentInfo")
        // Defaults to 0, which opens on the first image.
        val currentIndex = intent.getIntExtra("CurrentIndex",0)

        imageData = commentInfo?.images

        adapter = PhotoPreviewAdapter()
        findViewById<PhotoViewPager>(R.id.viewPager).adapter = adapter
        findViewById<PhotoViewPager>(R.id.viewPager).currentItem = currentIndex

        // The counter is 1-based; for example, index 2 of 5 images shows "3/5". onPageSelected
        // rewrites it after each swipe.
        findViewById<TextView>(R.id.actionTitle).text =  "${currentIndex+1}/${adapter.count}"

        findViewById<TextView>(R.id.commentTV).text = commentInfo?.desc

        findViewById<PhotoViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                findViewById<TextView>(R.id.actionTitle).text =  "${position+1}/${adapter.count}"
            }

        })

        findViewById<ImageView>(R.id.actionBack).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                finish()
            }
        })
    }


    /**
     * It is an inner class so it can read imageData and inflater and call the activity's
     * findViewById.
     */
    inner class PhotoPreviewAdapter : PagerAdapter() {


        override fun getCount(): Int {
            return imageData?.size ?: 0
        }

        /**
         * instantiateItem returns the page view itself as its key, so an identity comparison is
         * enough.
         */
        override fun isViewFromObject(v: View, `object`: Any): Boolean {
            return v === `object`
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {

            // Inflated without attaching, because the container gets the view only inside the
            // imageData block below.
            val imageView = inflater.inflate(R.layout.image_preview_item, container, false) as PhotoView

            imageData?.let {
                Glide.with(this@PhotoPreviewActivity).load(it[position].image_url).into(imageView)
                container.addView(imageView)

                imageView.setOnPhotoTapListener(object :OnPhotoTapListener{
                    override fun onPhotoTap(view: ImageView?, x: Float, y: Float) {
                        // Each tap on a photo flips the top bar between VISIBLE and GONE, giving
                        // an unobstructed view of the photo.
                        if (findViewById<RelativeLayout>(R.id.topBar).visibility == View.VISIBLE){
                            findViewById<RelativeLayout>(R.id.topBar).visibility = View.GONE
                        }else{
                            findViewById<RelativeLayout>(R.id.topBar).visibility = View.VISIBLE
                        }
                    }
                })
            }

            return imageView
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // The object is the view that instantiateItem added, so it can be removed directly.
            container.removeView(`object` as View)
        }

        override fun getItemPosition(`object`: Any): Int {
            // POSITION_NONE makes notifyDataSetChanged rebuild every page instead of keeping the
            // existing ones.
            return POSITION_NONE
        }
    }

}
