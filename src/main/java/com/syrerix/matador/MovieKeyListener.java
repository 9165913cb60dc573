/*
 * Closes the movie search field when the back key is released inside it. It restores the search
 * icon, hides and empties the field, and after 300 ms gives focus back to the activity's grid.
 */
package com.syrerix.matador;

import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

public final class MovieKeyListener implements View.OnKeyListener
{
    public final MovieActivity activity;
    public final ImageView searchButton;
    public final EditText searchText;

    public MovieKeyListener(EditText editText, ImageView imageView, MovieActivity movieActivity) {
        activity = movieActivity;
        searchButton = imageView;
        searchText = editText;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Back key released: hide the search field and return focus to the grid
        if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
        {
            searchButton.setImageResource(R.drawable.ic_search);
            searchText.setVisibility(View.GONE);
            // Emptying the field fires the activity's text watcher, so the grid is filtered again
            // with an empty query before focus moves.
            searchText.setText("");

            CountDownTimer countDownTimer = new CountDownTimer(300, 300) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    activity.recyclerView.requestFocus();
                }
            };
            countDownTimer.start();
            // Only the release is consumed. The press and every other key return false and go on
            // to default handling.
            return true;
        }
        else
            return false;
    }
}
