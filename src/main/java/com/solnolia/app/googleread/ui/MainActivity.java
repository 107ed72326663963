/*
 * Sets up a ViewPager with a FragmentPagerAdapter over two fixed pages and sends the add menu item
 * to the first page's fragment. The adapter creates each page fragment only when the pager first
 * needs it, and finds it again later by the tag it gives that page.
 */
package com.solnolia.app.googleread.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.solnolia.app.googleread.R;

/**
 * Two pages: the saved sentences and the built-in poems. The add item opens the input dialog of
 * the first page.
 */
public class MainActivity extends FragmentActivity {

    ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Called only when no fragment with that page's tag exists yet, so after a restart
                // the restored fragments are reused rather than created again.
                return position == 0 ? new SamplesFragment() : new PoemListFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.page_samples : R.string.page_poems);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>".
            SamplesFragment samples = (SamplesFragment) getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.pager + ":0");
            // Passing null asks for a new sentence rather than an edit.
            samples.showInputDialog(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
