/*
 * Gives any Activity typed access to the views of the all-types-of-data screen. Each read runs
 * findViewById on that Activity, so nothing is cached and every read returns what the current
 * content holds.
 */
package kotlinx.android.synthetic.main.activity_all_type_of_data

import android.app.Activity
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import com.cyvelia.computerfilemanager.R
import com.google.android.material.tabs.TabLayout
import com.skydoves.powerspinner.PowerSpinnerView

// The views of layout/activity_all_type_of_data.xml: one property per id, typed as the tag in the layout.
val Activity.ivBack: ImageView get() = findViewById(R.id.ivBack)
/**
 * A view of another class under this id fails the cast when the property is read.
 */
val Activity.spSelectedData: PowerSpinnerView get() = findViewById(R.id.spSelectedData)
/**
 * Where the current content lacks an id, findViewById returns null and the non-null type makes the
 * read throw.
 */
val Activity.clFunctionView: ConstraintLayout get() = findViewById(R.id.clFunctionView)
/**
 * Copy, cut, delete, share and details each come as an icon and a label pair.
 */
val Activity.ivCopyNew: ImageView get() = findViewById(R.id.ivCopyNew)
val Activity.tvCopy: TextView get() = findViewById(R.id.tvCopy)
val Activity.ivCutNew: ImageView get() = findViewById(R.id.ivCutNew)
val Activity.tvCut: TextView get() = findViewById(R.id.tvCut)
val Activity.ivDeleteNew: ImageView get() = findViewById(R.id.ivDeleteNew)
val Activity.tvDelete: TextView get() = findViewById(R.id.tvDelete)
val Activity.ivShare: ImageView get() = findViewById(R.id.ivShare)
val Activity.tvShare: TextView get() = findViewById(R.id.tvShare)
val Activity.ivDetails: ImageView get() = findViewById(R.id.ivDetails)
val Activity.tvDetails: TextView get() = findViewById(R.id.tvDetails)
val Activity.tlInternal: TabLayout get() = findViewById(R.id.tlInternal)
/**
 * Typed as ViewPager, so code that needs CustomViewPager's setPagingEnabled would have to cast.
 */
val Activity.mainView: ViewPager get() = findViewById(R.id.mainView)
/**
 * Read on every access like the rest, so showing or hiding it needs the view present in the
 * current content.
 */
val Activity.rlLoadingMain: RelativeLayout get() = findViewById(R.id.rlLoadingMain)
