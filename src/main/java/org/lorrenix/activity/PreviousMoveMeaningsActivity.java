/*
 * Shows each word of the last move with its dictionary meanings and lets a logged-in user mark or
 * unmark each word as a favorite. On every redraw the activity reads the word-to-meanings map from
 * the shared app state and wraps each entry in a Meanings object. It then builds a MeaningsAdapter
 * with the authenticated user and the favorites DAO. Finally it stretches the ListView to the
 * summed height of its rows, so every row is laid out at once. The adapter loads the favorite
 * words into a set when it is built, and each click updates both the DAO and that set.
 */
package org.lorrenix.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.lorrenix.R;
import org.lorrenix.dao.FavoriteDao;
import org.lorrenix.database.AppDbHelper;
import org.lorrenix.model.Favorite;
import org.lorrenix.model.User;
import org.lorrenix.util.DictionaryUtils;

/**
 * Активность, отображающая значения всех слов последнего хода
 */
public class PreviousMoveMeaningsActivity extends AppActivity {

    private static final String TAG = "PMMActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_previous_move_meanings);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");
    }

    @Override
    protected void redraw() {
        super.redraw();

        Map<String, ViewPair> stringToViews = new HashMap<>();

        // A null map from state is treated as empty, so the adapter gets a zero-length array and
        // the list shows no rows.
        Map<String, List<DictionaryUtils.Meaning>> currentPreviousMoveMeanings = getApp().getState().getPreviousMoveMeanings();

        if (currentPreviousMoveMeanings == null) {
            currentPreviousMoveMeanings = Collections.emptyMap();
        }

        // The array order follows the map's entry iteration order, and that is the order the rows
        // appear in.
        Meanings[] previousWordsMeanings = new Meanings[currentPreviousMoveMeanings.size()];
        int i = 0;
        for (Map.Entry<String, List<DictionaryUtils.Meaning>> entry : currentPreviousMoveMeanings.entrySet()) {
            previousWordsMeanings[i] = new Meanings(entry.getKey(), entry.getValue());
            i++;
        }

        // Every word needs a ViewPair registered here before the adapter binds rows, because
        // getView dereferences the entry with requireNonNull.
        for (int n = 0; n < previousWordsMeanings.length; n++) {
            stringToViews.put(previousWordsMeanings[n].word, new ViewPair());
        }

        AppDbHelper dbHelper = getApp().getState().getDbHelper();
        // The user goes into the adapter unchanged; the click handler treats a null user as not
        // logged in and only shows a hint.
        User user = dbHelper.getUserDao().findAuthenticated();
        FavoriteDao favoriteDao = dbHelper.getFavoriteDao();

        MeaningsAdapter meaningsAdapter = new MeaningsAdapter(this, stringToViews, previousWordsMeanings, user, favoriteDao);
        ListView meaningsListView = findViewById(R.id.meaningsList);
        meaningsListView.setTop(10);
        meaningsListView.setAdapter(meaningsAdapter);

        //эта магия чтобы динамически задать высоту списку слов
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Rows are measured against the display width in pixels, not against the list's own
        // laid-out width.
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        setListViewHeightBasedOnChildren(meaningsListView, displaymetrics.widthPixels);
    }

    /**
     * Measures every adapter row at the given exact width with unbounded height, then sets the
     * list height to the sum of rows, plus dividers, plus 100 pixels. For example, three rows of
     * 200 px with 2 px dividers give 600 + 2 * 2 + 100 = 704.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView, int width) {
        final int[] totalHeight = {0};
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            // pre-condition
            return;

        int desiredWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        View view = null;
        // The previous row view is passed back as convertView, so the adapter rebinds one view for
        // all rows instead of inflating one per row.
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, view, listView);
            // Layout params are set only on the first pass because the same view object is reused
            // for the remaining rows.
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            // An UNSPECIFIED height spec lets each row report the full height of its content,
            // including all its meaning lines.
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight[0] += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // With an empty adapter the divider term is negative, so the height becomes 100 minus one
        // divider height.
        params.height = totalHeight[0] + listView.getDividerHeight() * (listAdapter.getCount() - 1) + 100;
        listView.setLayoutParams(params);
    }

    /**
     * Per-word holder; the adapter stores in it the row view most recently bound to that word.
     */
    public static final class ViewPair {
        private TextView textView;
        private View view;

        private TextView getTextView() {
            return textView;
        }

        private void setTextView(TextView textView) {
            this.textView = textView;
        }

        private View getView() {
            return view;
        }

        private void setView(View view) {
            this.view = view;
        }
    }

    /**
     * Pairs a word with its meanings; the adapter reads both fields directly when binding and when
     * saving a favorite.
     */
    public static final class Meanings {
        private final String word;
        private final List<DictionaryUtils.Meaning> items;

        public Meanings(String word, List<DictionaryUtils.Meaning> items) {
            this.word = word;
            this.items = items;
        }
    }

    /**
     * One meaning line; the layout is inflated into this frame so getView can find the word and
     * description text views on it.
     */
    private static final class MeaningView extends FrameLayout {
        public MeaningView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.item_meaning, this);
        }
    }

    /**
     * Binds one Meanings per row: it shows the word and a favorite toggle, and adds one
     * MeaningView per meaning.
     */
    public static final class MeaningsAdapter extends ArrayAdapter<Meanings> {
        private final Map<String, ViewPair> stringToViews;
        private final User user;
        private final FavoriteDao favoriteDao;
        /**
         * Filled once in the constructor from the user's enabled favorites, then kept in step with
         * the DAO on each click so icons stay right when rows are rebound.
         */
        private final Set<String> favoriteWords;

        public MeaningsAdapter(Context context, Map<String, ViewPair> stringToViews, Meanings[] previousWordsMeanings, User user, FavoriteDao favoriteDao) {
            super(context, R.layout.item_meanings, previousWordsMeanings);
            this.stringToViews = stringToViews;
            this.user = user;
            this.favoriteDao = favoriteDao;
            this.favoriteWords = new HashSet<>();

            for (Favorite favorite : favoriteDao.findEnabledFavorites(user)) {
                favoriteWords.add(favorite.getWord());
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Reusing convertView keeps the single-view measuring loop in
            // setListViewHeightBasedOnChildren from inflating a view per row.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_meanings, parent, false);
            }

            Meanings meanings = getItem(position);
            if (meanings == null) {
                return view;
            }

            TextView wordTextView = view.findViewById(R.id.meaningsWord);
            wordTextView.setText(meanings.word);

            ImageView toggleFavoriteImageView = view.findViewById(R.id.toggleFavoriteImageView);

            if (favoriteWords.contains(meanings.word)) {
                toggleFavoriteImageView.setImageResource(R.drawable.ic_favorite_black_18dp);
            } else {
                toggleFavoriteImageView.setImageResource(R.drawable.ic_favorite_border_black_18dp);
            }

            toggleFavoriteImageView.setClickable(true);
            // A new listener is attached on every bind, so a reused row's icon acts on the word it
            // currently shows.
            toggleFavoriteImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (user == null) {
                        Snackbar.make(v, "Войдите в приложение для управления избранным", Snackbar.LENGTH_LONG)
                                .show();
                    } else {
                        // The choice between add and remove comes from the in-memory set, not from
                        // a fresh DAO query.
                        if (favoriteWords.contains(meanings.word)) {
                            favoriteDao.remove(user, meanings.word);
                            favoriteWords.remove(meanings.word);
                            ((ImageView) v).setImageResource(R.drawable.ic_favorite_border_black_18dp);
                            Snackbar.make(v, "Слово удалено из избранного", Snackbar.LENGTH_LONG)
                                    .show();
                        } else {
                            // The word is stored together with its full meaning list.
                            favoriteDao.insert(user, meanings.word, meanings.items);
                            favoriteWords.add(meanings.word);
                            ((ImageView) v).setImageResource(R.drawable.ic_favorite_black_18dp);
                            Snackbar.make(v, "Слово добавлено в избранное", Snackbar.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            });

            // A placeholder entry whose word equals the no_favorites string gets its toggle
            // hidden; INVISIBLE still reserves the icon's space.
            if (meanings.word.equals(getContext().getString(R.string.no_favorites))) {
                toggleFavoriteImageView.setVisibility(View.INVISIBLE);
            }

            DictionaryUtils.Meaning[] items = new DictionaryUtils.Meaning[meanings.items.size()];
            for (int i = 0; i < meanings.items.size(); i++) {
                items[i] = meanings.items.get(i);
            }
            LinearLayout meaningsLayout = view.findViewById(R.id.meaningList);
            // Clearing is needed because a reused row still holds the meaning views of the word it
            // showed before.
            meaningsLayout.removeAllViews();
            for (DictionaryUtils.Meaning meaningItem : items) {
                MeaningView meaningView = new MeaningView(getContext());
                TextView meaningWordTextView = meaningView.findViewById(R.id.meaningWord);
                meaningWordTextView.setText(meaningItem.getWord());
                TextView meaningDescriptionTextView = meaningView.findViewById(R.id.meaningDescription);
                meaningDescriptionTextView.setText(meaningItem.getDescription());
                meaningsLayout.addView(meaningView);
            }
            // Records this row as the view of its word; a word without a registered ViewPair
            // throws NullPointerException here.
            Objects.requireNonNull(stringToViews.get(meanings.word)).setView(view);

            return view;
        }

    }
}
