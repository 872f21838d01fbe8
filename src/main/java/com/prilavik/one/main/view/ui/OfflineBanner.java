/*
 * Inflates a banner into a parent view, slides it in when the connection is lost and slides it out
 * when it returns. create returns null unless the tenant's offline setting is TRUE, so callers
 * must check for null. visible records the state the last started animation leads to. The
 * animation listener shows the view when a slide starts and hides it after a slide-out ends.
 */
package com.prilavik.one.main.view.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.prilavik.one.R;
import com.prilavik.one.PrilavikOne;
import com.prilavik.one.common.dataaccess.TenantSettings;

public class OfflineBanner {
  private View bannerView;
  private boolean visible;

  private OfflineBanner(ViewGroup parent, LayoutInflater inflater) {
    attachBanner(parent, inflater);
  }

  public static OfflineBanner create(ViewGroup parent, LayoutInflater inflater){
        // A null setting value also fails this comparison, so it leads to a null result.
        if(TenantSettings.INSTANCE.getOfflineEnabled().getValue() == Boolean.TRUE) {
            return new OfflineBanner(parent, inflater);
        }
        return null;
  }

  private void attachBanner(ViewGroup parent, LayoutInflater inflater) {
    // The view is inflated without attaching it to the parent, then added explicitly as the
    // parent's last child.
    bannerView = inflater.inflate(R.layout.offline_banner, parent, false);
    parent.addView(bannerView);
  }

  public void animateVisibility(boolean connected) {
    // Acts only when the banner's state is wrong for the connection, meaning it is shown while
    // connected or hidden while disconnected. Starting from visible = false, a call with false
    // slides the banner in, and a call with true does nothing.
    if (visible == connected) {
      final Animation animation;
      if (!connected) {
        animation = AnimationUtils.loadAnimation(PrilavikOne.getInstance(), R.anim.slide_up);
      } else {
        animation = AnimationUtils.loadAnimation(PrilavikOne.getInstance(), R.anim.slide_down);
      }
      animation.setAnimationListener(animationListener);
      bannerView.startAnimation(animation);
      // Updated as soon as the animation starts, so onAnimationEnd reads the new target state.
      visible = !connected;
    }
  }

  public void refresh(boolean connected) {
    // Same guard as animateVisibility, so a repeated call with an unchanged state does nothing.
    if (visible == connected) {
      // The current connection state is passed through.
      animateVisibility(connected);
    }
  }

  private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
    @Override
    public void onAnimationStart(Animation animation) {
      // Made visible at the start so a slide-in can be seen even if the banner was GONE.
      bannerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
      // Hiding only happens once the slide finishes. It is conditional on the direction of
      // the animation, so the banner stays shown after sliding in.
      if (!visible) {
        bannerView.setVisibility(View.GONE);
      }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
  };
}
