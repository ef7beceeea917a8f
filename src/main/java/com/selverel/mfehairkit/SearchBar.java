/*
 * Opens and closes a search field and forwards the typed text to a SearchListener. Tapping start
 * shows the container and the grey padding, forces the keyboard up, focuses the field and calls
 * startSearch. Tapping exit clears the text, hides the keyboard, sends an empty filter, hides both
 * views and calls endSearch. A global layout listener estimates the keyboard height on each layout
 * and shows an optional overlay view only while the keyboard is open; tapping the overlay hides
 * the keyboard. The listener is called directly, so setSearchListener has to come before any
 * typing or tapping.
 */
package com.selverel.mfehairkit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

public class SearchBar extends FrameLayout {

    public static interface SearchListener {
        void startSearch();
        void updateSearch(String searchFilter);
        void endSearch();
    }

    private SearchListener listener;
    /**
     * Stays null until setDismissKeyboardClickableView runs; the layout listener checks for that
     * and does nothing until then.
     */
    View dismissKeyboardClickableView;

    public SearchBar(@NonNull Context context) {
        super(context);
        init();
    }

    public SearchBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setSearchListener(SearchListener listener) {
        this.listener = listener;
    }

    /**
     * Besides storing the view, this installs a click handler on it that hides the keyboard for
     * this view's window.
     */
    public void setDismissKeyboardClickableView(View dismissKeyboardClickableView) {
        this.dismissKeyboardClickableView = dismissKeyboardClickableView;
        this.dismissKeyboardClickableView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(),0);
            }
        });
    }

    /**
     * Returns true and runs the exit handler when the search container is visible; otherwise it
     * returns false and changes nothing.
     */
    public boolean exitSearch() {
        if(findViewById(R.id.search_container).isShown()) {
            findViewById(R.id.search_exit).performClick();
            return true;
        }
        return false;
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.search_bar, this, true);

        EditText editText = findViewById(R.id.search_edit_text);
        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Fires on every edit, including the setText("") in the exit handler, so an exit
                // with text present sends updateSearch("") twice.
                listener.updateSearch(text.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Empty
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //Empty
            }
        });

        findViewById(R.id.search_exit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText)findViewById(R.id.search_edit_text)).setText("");
                ((InputMethodManager)getContext().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
                listener.updateSearch("");

                findViewById(R.id.grey_padding_search).setVisibility(GONE);
                findViewById(R.id.search_container).setVisibility(GONE);

                listener.endSearch();
            }
        });

        findViewById(R.id.search_start).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The grey padding and the container are shown and hidden together, here and in
                // the exit handler.
                findViewById(R.id.grey_padding_search).setVisibility(VISIBLE);
                findViewById(R.id.search_container).setVisibility(VISIBLE);

                ((InputMethodManager)getContext().getSystemService(Activity.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                // Focus goes to the field so the forced keyboard types into it.
                findViewById(R.id.search_edit_text).requestFocus();

                listener.startSearch();
            }
        });

        // Runs on every layout of the tree, so the overlay follows the keyboard opening and
        // closing without other hooks.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(dismissKeyboardClickableView == null) {
                    return;
                }
                Rect r = new Rect();
                dismissKeyboardClickableView.getWindowVisibleDisplayFrame(r);
                int screenHeight = dismissKeyboardClickableView.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                // The keyboard is taken as open when the hidden strip is more than 15% of the root
                // height; for example, a root of 2000 px and a visible bottom of 1200 give 800 >
                // 300, so the overlay shows.
                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // keyboard is opened
                    dismissKeyboardClickableView.setVisibility(VISIBLE);
                }
                else {
                    // keyboard is closed
                    dismissKeyboardClickableView.setVisibility(GONE);
                }
            }
        });
    }
}
