/*
 * Shows an image sized to keep its drawable's shape, then hands the final size to the standard
 * ImageView measuring. The four settings are read once from XML attributes in the constructor and
 * used on every measure pass. onMeasure first takes the space the parent offers, minus padding. It
 * may shrink that space to a fraction of a chosen ancestor's size. It then fixes the width, the
 * height or both from the drawable's intrinsic proportions.
 */
package com.draderen.queendailyoffical;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView
  extends ImageView
{
  private final boolean adjustHeight;
  private final boolean adjustWidth;
  private final int parentViewId;
  private final double widthRatio;
  private final double heightRatio;
  
  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }
  
  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    
    TypedArray typedArr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
    
    // adjust is a bit set: bit 0x1 enables width adjustment, bit 0x2 height adjustment; both
    // may be set.
    adjustWidth = ((typedArr.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 1);
    adjustHeight = ((typedArr.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 2);
    // -1 means no ancestor is set. Otherwise onMeasure compares this resource id with each
    // ancestor's id.
    parentViewId = typedArr.getResourceId(R.styleable.AspectRatioImageView_parentView, -1);
    // Both ratios default to 1.0, and when both stay 1.0 the ancestor limit is skipped even if
    // parentView is set.
    widthRatio = typedArr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
    heightRatio = typedArr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
    
    typedArr.recycle();
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int paddingWidth = getPaddingLeft() + getPaddingRight();
    int paddingHeight = getPaddingTop() + getPaddingBottom();
    double w = paddingWidth;
    double h = paddingHeight;
    // The limits exclude padding, which is added back when the exact specs are built. Example: a
    // spec of 420 with 10 px padding on each side gives maxWidth 400.
    double maxWidth = View.MeasureSpec.getSize(widthMeasureSpec) - w;
    double maxHeight = View.MeasureSpec.getSize(heightMeasureSpec) - h;
    
    // Limit the available size to a ratio of the size of the ancestor with the configured id
    if (parentViewId != -1) {
      if ((widthRatio != 1.0D) || (heightRatio != 1.0D)) {
        // The walk ends at the window root, whose parent is not a View.
        View parent = (getParent() instanceof View) ? (View)getParent() : null;
        while (parent != null)
        {
          if (parent.getId() == parentViewId) {
            ViewGroup.LayoutParams lp = parent.getLayoutParams();
            
            if (lp != null) {
              double parentWidth = 0.0D;double parentHeight = 0.0D;
              // A positive layout size is an explicit pixel size. Otherwise the ancestor's last
              // measured size is used, which may still be 0 on the first pass.
              if (lp.width > 0) {
                parentWidth = lp.width;
              } else
                parentWidth = parent.getMeasuredWidth();
              if (lp.height > 0) {
                parentHeight = lp.height;
              } else {
                parentHeight = parent.getMeasuredHeight();
              }
              
              // Example: an ancestor 600 px wide with widthRatio 0.5 and 20 px of padding gives
              // 280, which then replaces a maxWidth of 400.
              parentWidth = parentWidth * widthRatio - w;
              parentHeight = parentHeight * heightRatio - h;
              
              // The ancestor can only shrink the limit. A zero or negative result, such as from an
              // unmeasured ancestor, is ignored.
              if ((parentWidth > 0.0D) && (maxWidth > parentWidth)) {
                maxWidth = parentWidth;
              }
              if ((parentHeight > 0.0D) && (maxHeight > parentHeight)) {
                maxHeight = parentHeight;
              }
            }
            break;
          }
          
          parent = (parent.getParent() instanceof View) ? (View)parent.getParent() : null;
        }
      }
    }
    
    Drawable d = getDrawable();
    if (d != null) {
      // Both flags set: the drawable is scaled by the smaller fitting factor. Example: a 200x100
      // drawable in 400x300 gives min(2, 3) = 2, so 400x200 plus padding.
      if ((adjustWidth) && (adjustHeight)) {
        double iw = d.getIntrinsicWidth();
        double ih = d.getIntrinsicHeight();
        if ((iw > 0.0D) && (ih > 0.0D)) {
          double aspectRatio = Math.min(Math.abs(maxWidth / iw), 
            Math.abs(maxHeight / ih));
          
          // Adding 0.5 before the int cast rounds to nearest.
          super.onMeasure(
            View.MeasureSpec.makeMeasureSpec(
            (int)(iw * aspectRatio + 0.5D) + paddingWidth, 
            View.MeasureSpec.EXACTLY), 
            View.MeasureSpec.makeMeasureSpec(
            (int)(ih * aspectRatio + 0.5D) + paddingHeight, 
            View.MeasureSpec.EXACTLY));
        }
        else {
          // Drawables with no intrinsic size fall back to normal ImageView measuring.
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (adjustWidth) {
        // Width flag only: the width spec is kept, and the height is derived from maxWidth.
        // Example: 400 * 100 / 200 = 200, plus vertical padding.
        double iw = d.getIntrinsicWidth();
        if (iw > 0.0D) {
          double ih = d.getIntrinsicHeight();
          super.onMeasure(widthMeasureSpec, 
            View.MeasureSpec.makeMeasureSpec(
            (int)(0.5D + maxWidth * ih / iw) + paddingHeight, View.MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (adjustHeight) {
        // Height flag only: the height spec is kept, and the width is maxHeight * iw / ih plus
        // horizontal padding.
        double ih = d.getIntrinsicHeight();
        if (ih > 0.0D) {
          double iw = d.getIntrinsicWidth();
          
          super.onMeasure(
            View.MeasureSpec.makeMeasureSpec(
            (int)(0.5D + maxHeight * iw / ih) + paddingWidth, View.MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    }
    else
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
