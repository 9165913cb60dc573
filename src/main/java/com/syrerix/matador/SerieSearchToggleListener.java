/*
 * Toggles the series search field on each click. When the field is GONE it is shown and focused,
 * and the button shows the delete icon. Otherwise it is hidden and cleared, and the search icon
 * returns.
 */
package com.syrerix.matador;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

public final class SerieSearchToggleListener implements View.OnClickListener
{
    public final EditText searchText;
    public final ImageView searchButton;

    public SerieSearchToggleListener(EditText searchText, ImageView searchButton) {
        this.searchText = searchText;
        this.searchButton = searchButton;
    }

    @Override
    public void onClick(View view) {
        if(searchText.getVisibility() == View.GONE)
        {
            searchButton.setImageResource(R.drawable.ic_delete);
            searchText.setVisibility(View.VISIBLE);
            searchText.requestFocus();
        }
        else
        {
            searchButton.setImageResource(R.drawable.ic_search);
            searchText.setVisibility(View.GONE);
            // Clearing the text fires the activity's watcher, so closing search drops the text
            // filter too.
            searchText.setText("");
        }
    }
}
