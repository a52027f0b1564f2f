package com.mivorio.dev657132.app837305;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
  public DetachingRecyclerView(Context context) {
    super(context);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  // Releases the adapter so its views don't outlive this view once it is detached
  @Override public void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    // Passing true removes and recycles the current item views. After a reattach the list stays
    // empty until an adapter is set again.
    swapAdapter(null, true);
  }
}
