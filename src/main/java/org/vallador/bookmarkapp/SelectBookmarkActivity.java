/*
 * Lets the user pick one bookmark from the system browser's bookmark provider. onCreate loads
 * those bookmarks into bookmarkList, sorted with DbAdapter.SORT_KIND_CREATE_DATE_REV. The adapter
 * keeps its own list, which ModelFilter refills from bookmarkList: an empty query copies all of
 * it, and each change to the SearchView text filters again. Tapping a row hands that bookmark to
 * BookmarkAppApplication.setBookmark and finishes with RESULT_OK.
 */
package org.vallador.bookmarkapp;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Browser;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * ブックマークデータベースからブックマークを選択するアクティビティ
 */
public class SelectBookmarkActivity extends ActionBarActivity implements SearchView.OnQueryTextListener {
    /**
     * Holds all bookmarks read from the provider; the filter reads it as its source and never
     * changes it.
     */
    private List<Bookmark> bookmarkList;
    private BookmarkAdapter adapter;
    private ListView listBookmarks;
    /**
     * Created once, lazily, by the adapter's getFilter and kept on the activity.
     */
    private Filter filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getString(R.string.title_select_bookmark));
        setContentView(R.layout.activity_select_bookmark);

        listBookmarks = (ListView) findViewById(R.id.listView1);

        bookmarkList = new ArrayList<Bookmark>();
        // The adapter gets a separate empty list, so its clear() during filtering does not empty
        // bookmarkList.
        adapter = new BookmarkAdapter(this, R.layout.row_bookmark, new ArrayList<Bookmark>());

        // Filter.filter runs performFiltering on a worker thread and publishResults on the UI
        // thread; the empty query makes the adapter show all of bookmarkList.
        adapter.getFilter().filter("");
        listBookmarks.setAdapter(adapter);

        getStandardBookmarks();

        listBookmarks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the filtered list the adapter holds now, so the bookmark
                // picked is the one shown in that row.
                Bookmark bookmark = adapter.getItem(position);

                BookmarkAppApplication.setBookmark(bookmark);
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * 標準ブラウザーのブックマーク情報を取得
     */
    private void getStandardBookmarks() {
        bookmarkList.clear();
        // Any exception ends loading and leaves the rows added so far, unsorted.
        try {
            ContentResolver resolver = getContentResolver();
            Cursor c = resolver.query(Browser.BOOKMARKS_URI, new String[] { Browser.BookmarkColumns.URL,
                    Browser.BookmarkColumns.TITLE, Browser.BookmarkColumns.FAVICON, Browser.BookmarkColumns.DATE }, "bookmark = 1 ", // ブックマーク
                                                                                                                                       // のみを検索
                                                                                                                                       // 0
                                                                                                                                       // の場合には、ブックマークから削除されたものと最近使ったページを含む。
                    null, null);

            if (c.moveToFirst()) {
                do {
                    Bookmark bookmark = new Bookmark();
                    bookmark.setUrl(c.getString(c.getColumnIndex(Browser.BookmarkColumns.URL)));
                    bookmark.setTitle(c.getString(c.getColumnIndex(Browser.BookmarkColumns.TITLE)));
                    bookmark.setFavIcon(c.getBlob(c.getColumnIndex(Browser.BookmarkColumns.FAVICON)));
                    bookmark.setCreated(c.getLong(c.getColumnIndex(Browser.BookmarkColumns.DATE)));
                    // Rows missing a title or URL are skipped, so ModelFilter can call getTitle
                    // and getUrl without null checks.
                    if (bookmark.getTitle() != null && bookmark.getUrl() != null) {
                        bookmarkList.add(bookmark);
                    }
                } while (c.moveToNext());
            }
            c.close();
            BookmarkComparator comparator = new BookmarkComparator();
            // Sorts on the DATE column, stored as created, using the reverse-order kind.
            comparator.setSortKind(DbAdapter.SORT_KIND_CREATE_DATE_REV);
            Collections.sort(bookmarkList, comparator);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select_bookmark, menu);
        // SearchViewを作る
        MenuItem item = menu.findItem(R.id.search_view);
        // The menu item's action view is the support SearchView, whose text drives the filter.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setOnQueryTextListener(this);

        return true;
    }

    /**
     * ブックマーク用アダプタークラス 表示するだけなのでシンプルな作り フィルタ追加
     */
    private class BookmarkAdapter extends ArrayAdapter<Bookmark> {
        private LayoutInflater inflater;
        private int layoutId;

        public BookmarkAdapter(Context context, int layoutId, List<Bookmark> list) {
            super(context, 0, list);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.layoutId = layoutId;
        }

        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new ModelFilter();
            }
            return filter;
        }

        /**
         * Keeps a bookmark when every space-separated word matches its title or URL, ignoring
         * case.
         */
        private class ModelFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Lowercasing uses Locale.ENGLISH, so matching does not depend on the device
                // locale's case rules.
                String words = constraint.toString().toLowerCase(Locale.ENGLISH);
                FilterResults result = new FilterResults();

                if (words != null && words.length() > 0) {
                    // The ideographic (full-width) space also separates words.
                    words = words.replaceAll("　", " ");
                    // split drops trailing empty strings but keeps the others; for "a  b" the
                    // middle empty word is contained in every string, so it rules nothing out.
                    String[] word = words.split(" ");
                    List<Bookmark> filteredItems = new ArrayList<Bookmark>();
                    int l = bookmarkList.size();
                    for (int i = 0; i < l; i++) {
                        Bookmark bookmark = bookmarkList.get(i);

                        // For "news example", a bookmark titled "Daily News" whose URL contains
                        // "example" matches, while one that contains only "news" does not.
                        boolean match = true;

                        for (int j = 0; j < word.length; j++) {
                            if (!(bookmark.getTitle().toLowerCase(Locale.ENGLISH).contains(word[j]) || bookmark.getUrl().toLowerCase(
                                    Locale.ENGLISH).contains(word[j]))) {
                                match = false;
                                break;
                            }
                        }
                        if (match) {
                            filteredItems.add(bookmark);
                        }
                    }
                    result.count = filteredItems.size();
                    result.values = filteredItems;
                } else {
                    synchronized (this) {
                        // The empty query returns bookmarkList itself, not a copy.
                        result.values = bookmarkList;
                        result.count = bookmarkList.size();
                    }
                }
                return result;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                List<Bookmark> filteredBookmarks = (List<Bookmark>) results.values;
                notifyDataSetChanged();
                // The adapter's own list is cleared and refilled from the results; for an empty
                // query the results are bookmarkList itself, which is not the list being cleared.
                clear();
                for (Bookmark bookmark : filteredBookmarks) {
                    add(bookmark);
                }
                notifyDataSetInvalidated();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (null == convertView) {
                if (inflater == null) {
                    inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }
                convertView = inflater.inflate(layoutId, null);
            }

            Bookmark bookmark = this.getItem(position);

            ImageView img;
            TextView text;

            img = (ImageView) convertView.findViewById(R.id.favicon);
            if (bookmark.getFavIcon() != null) {
                img.setImageBitmap(BitmapFactory.decodeByteArray(bookmark.getFavIcon(), 0, bookmark.getFavIcon().length));
            } else {
                // Bookmarks without a favicon get the no_favicon placeholder.
                img.setImageResource(R.drawable.no_favicon);
            }

            text = (TextView) convertView.findViewById(R.id.textTitle);
            if (bookmark.getTitle() != null) {
                text.setText(bookmark.getTitle());
            } else {
                text.setText("");
            }

            text = (TextView) convertView.findViewById(R.id.textUrl);
            if (bookmark.getUrl() != null) {
                text.setText(bookmark.getUrl());
            } else {
                text.setText("");
            }

            View iconArea = convertView.findViewById(R.id.iconArea);
            // The icon area and the other-info area of row_bookmark are hidden in this list.
            iconArea.setVisibility(View.GONE);

            View otherInfo = convertView.findViewById(R.id.otherInfo);
            otherInfo.setVisibility(View.GONE);

            return convertView;
        }
    }

    @Override
    public boolean onQueryTextChange(String queryText) {
        // Each text change filters again from the full bookmarkList, not from the previous
        // results.
        adapter.getFilter().filter(queryText);
        return true;
    }

    /**
     * Returning false leaves the submit to the SearchView's default handling.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // onQueryTextChangeで検索しているのでここでは何もする事がない
        return false;
    }

}
