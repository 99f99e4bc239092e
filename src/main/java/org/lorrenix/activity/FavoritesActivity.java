/*
 * Lists the authenticated user's enabled favorite words with their meanings, reusing the meanings
 * adapter and list-sizing helper from PreviousMoveMeaningsActivity. redraw reads the favorites
 * from the database, turns each one into a word-and-meanings entry, and sizes the list to the
 * screen width. With no favorites it shows a single explanatory placeholder entry instead. The
 * upload icon only shows a notice.
 */
package org.lorrenix.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lorrenix.R;
import org.lorrenix.database.AppDbHelper;
import org.lorrenix.model.Favorite;
import org.lorrenix.util.DictionaryUtils;

public class FavoritesActivity extends AppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("FavoritesActivity", "onCreate");

        setContentView(R.layout.activity_favorites);

        getApp().setFavoritesActivity(this);

        final ImageView uploadFavoritesImageView = findViewById(R.id.uploadFavoritesImageView);
        uploadFavoritesImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Upload has no action beyond this notice.
                Snackbar.make(uploadFavoritesImageView, "Загрузка пока не поддерживается", Snackbar.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("FavoritesActivity", "onResume");

        getApp().setFavoritesActivity(this);
    }

    @Override
    protected void redraw() {
        super.redraw();

        AppDbHelper dbHelper = getApp().getState().getDbHelper();
        // The result is copied into a new ArrayList, so the placeholder can be appended whatever
        // list type the DAO returns.
        List<Favorite> favorites = new ArrayList<>(dbHelper.getFavoriteDao().findEnabledFavorites(dbHelper.getUserDao().findAuthenticated()));

        if (favorites.isEmpty()) {
            // The placeholder is built in memory only, with a title word and one meaning
            // explaining how favorites are added.
            Favorite emptyFavorite = new Favorite();
            emptyFavorite.setWord(getString(R.string.no_favorites));
            emptyFavorite.setMeaningsJson(Favorite.toMeaningsJson(Collections.singletonList(
                    new DictionaryUtils.Meaning(getString(R.string.favorite_words),
                            "Вы можете управлять избранными словами с помощью «сердечек» в списках значений слов. " +
                                    "Для использования этой возможности надо зайти в приложение с помощью 7-цифренного кода."))));
            favorites.add(emptyFavorite);
        }

        // Entries keep the favorites' order, index for index.
        PreviousMoveMeaningsActivity.Meanings[] meaningsArray = new PreviousMoveMeaningsActivity.Meanings[favorites.size()];
        int m = 0;
        for (Favorite favorite : favorites) {
            meaningsArray[m++] = new PreviousMoveMeaningsActivity.Meanings(favorite.getWord(), Favorite.toMeanings(favorite.getMeaningsJson()));
        }

        // Holds one empty ViewPair per word, keyed by the word, so two favorites with the same
        // word share one pair.
        Map<String, PreviousMoveMeaningsActivity.ViewPair> prevViewMap = new HashMap<>();
        for (Favorite favorite : favorites) {
            PreviousMoveMeaningsActivity.ViewPair prevViewPair = new PreviousMoveMeaningsActivity.ViewPair();
            prevViewMap.put(favorite.getWord(), prevViewPair);
        }

        // The authenticated user and the favorite DAO are looked up again and passed to the shared
        // adapter.
        ListAdapter adapter = new PreviousMoveMeaningsActivity.MeaningsAdapter(this, prevViewMap, meaningsArray, dbHelper.getUserDao().findAuthenticated(), dbHelper.getFavoriteDao());

        ListView listView = findViewById(R.id.favoriteList);
        listView.setTop(10);
        listView.setAdapter(adapter);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );
        // Rows are measured against the full screen width in pixels rather than the list's own
        // width.
        PreviousMoveMeaningsActivity.setListViewHeightBasedOnChildren(listView, displayMetrics.widthPixels);
    }
}
