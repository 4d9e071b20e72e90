/*
 * Android application object that builds the app-wide settings, summary, sound and billing objects
 * once in onCreate and hands them out through getters. Each getter throws a Kotlin
 * UninitializedPropertyAccessException naming its field if read before onCreate has assigned it.
 * onTerminate calls the billing object's onAcknowledged before passing the event to the platform.
 */
package com.calnozo.sudoku;

import android.app.Application;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;

import billing.BillingHelper;
import billing.PurchaseFlow;
import billing.SoundEffects;

import sudoku.game.SettingsStore;
import sudoku.game.SummaryStore;

public final class VersatileSudoku extends Application {
  public SummaryStore summary;
  public SettingsStore settings;
  public SoundEffects soundEffector;
  public PurchaseFlow billingHelper;
  public Toast toast;

  @Override
  public void onCreate() {
    super.onCreate();
    this.settings = new SettingsStore(this);
    this.summary = new SummaryStore(this);
    VersatileSudoku ctx = this;

    // Settings must already be assigned here, since getSettings() throws while the field is null;
    // the sound volume read from them sets the initial effect volume.
    this.soundEffector = new SoundEffects(ctx, 3, this.getSettings().getSoundVolume());

    int initialState = PurchaseFlow.initialState;
    this.billingHelper = new BillingHelper(this);
  }

  /**
   * Clearing the reference after cancelling means a second call finds null and does nothing.
   */
  public final void cancelToast() {
    Toast toast = this.toast;
    if (toast != null) {
      toast.cancel();
    }

    this.toast = null;
  }

  public final PurchaseFlow getBillingHelper() {
    PurchaseFlow helper = this.billingHelper;
    if (helper == null) {
      Intrinsics.throwUninitializedPropertyAccessException("billingHelper");
      throw null;
    }

    return helper;
  }

  public final SettingsStore getSettings() {
    SettingsStore store = this.settings;
    if (store == null) {
      Intrinsics.throwUninitializedPropertyAccessException("settings");
      throw null;
    }

    return store;
  }

  public final SoundEffects getSoundEffector() {
    SoundEffects effects = this.soundEffector;
    if (effects == null) {
      Intrinsics.throwUninitializedPropertyAccessException("soundEffector");
      throw null;
    }

    return effects;
  }

  public final SummaryStore getSummary() {
    SummaryStore store = this.summary;
    if (store == null) {
      Intrinsics.throwUninitializedPropertyAccessException("summary");
      throw null;
    }

    return store;
  }

  @Override
  public void onTerminate() {
    this.getBillingHelper().onAcknowledged();
    super.onTerminate();
  }
}
