/*
 * Fills the immersive editor with a note and decides where it opens. The text is set, formatted,
 * its markup tags applied and its styles restored, and only then is undo history cleared. After
 * that, with search marking enabled and a search in hand, the search is applied; otherwise the
 * saved cursor and, if enabled, the saved scroll offset are restored. isLoaded is set at the end
 * of every path that does not throw.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.os.Bundle;

import me.zhouzhuo810.zznote.utils.LogUtils2;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

/**
 * Loads note text into the editor, sets up undo from it, then restores search highlighting or
 * cursor and scroll position.
 */
class InitViewRunnable implements Runnable {
  final SpanPicWordDetailImmersiveActivity activity;
  final String content;
  final int cursorPosition;
  final Bundle savedInstanceState;
  /**
   * Saved scroll offset, applied only when the last-scroll preference is on.
   */
  final int scrollY;

  InitViewRunnable(
      SpanPicWordDetailImmersiveActivity activity,
      String content,
      Bundle savedInstanceState,
      int cursorPosition,
      int scrollY) {
    this.activity = activity;
    this.content = content;
    this.savedInstanceState = savedInstanceState;
    this.cursorPosition = cursorPosition;
    this.scrollY = scrollY;
  }

  @Override
  public void run() {
    LogUtils2.logMessage("initView 11");
    // setText loads the raw string first; loadFormattedText then formats the same content in the
    // editor.
    this.activity.editText.setText(this.content);
    try {
      // The caret is reset to the start before the baseline and undo history are taken.
      this.activity.editText.setSelection(0);
    } catch (Exception e) {
      e.printStackTrace();
    }
    this.activity.editText.loadFormattedText(this.content);
    // The markup tags are read back from the editor, not content, as the formatting pass has
    // already run on it.
    this.activity.editText.applyMarkupTags(this.activity.editText.getText().toString());
    this.activity.editText.restoreStyles();
    // Cleared after loading, so the first undo does not revert the loaded note.
    this.activity.editText.clearUndoStacks();

    // The preference defaults to true, so marking is on unless the user turned it off.
    if (this.activity.searchContent != null && PreferenceUtils.getBoolean2("sp_key_of_is_enable_search_sign", true)) {
      // Because of operator precedence, the "|" search highlights even on restore, while "&"
      // highlights only on a fresh start.
      if ((this.savedInstanceState == null && this.activity.searchContent.contains("&")) || this.activity.searchContent.contains("|")) {
        this.activity.editText.getSearchSignIndex(this.activity.searchContent);
        this.activity.searchText(false);
        // Unlike the branches below, this branch has no try, so an exception before this line
        // propagates out of run and isLoaded stays false.
        this.activity.isLoaded = true;
      } else {
        try {
          // The preference was already checked in the outer condition, so this branch runs exactly
          // when there is no saved state.
          if (this.savedInstanceState == null && PreferenceUtils.getBoolean2("sp_key_of_is_enable_search_sign", true)) {
            this.activity.editText.getSearchSignIndex(this.activity.searchContent);
            this.activity.searchText(false);
          } else {
            if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_last_scroll_y", true)) {
              // Scrolling is suppressed while placing the caret so the saved scroll offset set
              // afterwards is not overridden.
              this.activity.editText.setSuppressScroll(true);
              // The cursor is clamped to the text length, e.g. a saved 500 on 120 chars becomes
              // 120.
              this.activity.editText.setSelection(Math.min(this.activity.editText.length(), this.cursorPosition));
              this.activity.editText.setSuppressScroll(false);
              // Scrolling is posted so it runs after layout, once the content height is known.
              this.activity.scrollView.post(() -> this.activity.scrollView.scrollTo(0, this.scrollY));
            } else {
              // Without the saved scroll, the caret alone decides the view and the editor takes
              // focus.
              this.activity.editText.setSelection(Math.min(this.activity.editText.length(), this.cursorPosition));
              this.activity.editText.requestFocus();
            }
          }
          // isLoaded stays false if anything above threw.
          this.activity.isLoaded = true;
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } else {
      // With no search to show or marking disabled, the same cursor and scroll restore as above
      // runs whether or not there is saved state.
      try {
        if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_last_scroll_y", true)) {
          this.activity.editText.setSuppressScroll(true);
          this.activity.editText.setSelection(Math.min(this.activity.editText.length(), this.cursorPosition));
          this.activity.editText.setSuppressScroll(false);
          this.activity.scrollView.post(() -> this.activity.scrollView.scrollTo(0, this.scrollY));
        } else {
          this.activity.editText.setSelection(Math.min(this.activity.editText.length(), this.cursorPosition));
          this.activity.editText.requestFocus();
        }
        this.activity.isLoaded = true;
      } catch (Exception e) {
        e.printStackTrace();
      }

    }
    LogUtils2.logMessage("initView 15");
  }
}
