/*
 * Tests RecyclerViewBinding built with one header, a key provider and a row layout, and also the
 * HeaderFooterAdapter wrapper. A value is either a whole list or a DataChange whose code and
 * payload insert, append, update or remove rows by key. rows sets a value, runs the main looper
 * and returns the drawn texts, so each assertion reads the list as shown. Click positions and
 * header visibility are checked too.
 */
package cn.uc.android.lib.valuebinding.binder;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.headerfooter.HeaderFooterAdapter;

import io.belnetia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecyclerViewBindingTest {

    private RecyclerView list;
    private TextView header;
    private RecyclerViewBinding binding;
    private final List<String> clicks = new ArrayList<>();

    /** Rows of history_list_item as "key:version"; the key is the first letter. */
    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new RecyclerView(activity);
        activity.setContentView(list);
        header = new TextView(activity);
        header.setText("H");
        binding = new RecyclerViewBinding.Builder()
                .recyclerView(list)
                .addHeader(header, true)
                .keyProvider((String item) -> item.substring(0, 1))
                .bindItem(R.layout.history_list_item, null,
                        (RecyclerViewBinding.DataBinder<String>) (rv, target, item, position) -> target.bind(R.id.textTitle, item))
                .onItemClickListener((View view, String item, int position) -> clicks.add(position + "=" + item))
                .build();
        // Without an item animator, changes are laid out at once, so one looper idle is enough for
        // the children to show them.
        list.setItemAnimator(null);
    }

    private String rows(Object value) {
        binding.setValue(value);
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.textTitle);
            // The header is a plain TextView with no textTitle, so its own text is read instead.
            shown.append(i == 0 ? "" : ",").append(title != null ? title.getText() : ((TextView) list.getChildAt(i)).getText());
        }
        return shown.toString();
    }

    @Test
    public void listsAndChangesReachTheRightRows() {
        List<Integer> inserted = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });
        assertEquals("H,b:1,c:1", rows(Arrays.asList("b:1", "c:1")));
        // As the expected rows show: code 0 inserts one item at the front, 1 inserts a list at the
        // front, 2 appends one, 3 appends a list, 4 replaces the item with the same key in place,
        // and 5 removes the item with that key.
        assertEquals("H,a:1,b:1,c:1", rows(DataChange.of(0, "a:1")));
        assertEquals("H,x:1,y:1,a:1,b:1,c:1", rows(DataChange.of(1, Arrays.asList("x:1", "y:1"))));
        assertEquals("H,x:1,y:1,a:1,b:1,c:1,d:1", rows(DataChange.of(2, "d:1")));
        assertEquals("H,x:1,y:1,a:1,b:1,c:1,d:1,e:1,f:1", rows(DataChange.of(3, Arrays.asList("e:1", "f:1"))));
        assertEquals("H,x:1,y:1,a:1,b:2,c:1,d:1,e:1,f:1", rows(DataChange.of(4, "b:2")));
        assertEquals("H,x:1,y:1,a:1,b:2,d:1,e:1,f:1", rows(DataChange.of(5, "c:1")));

        // Positions count the header: a and then x,y go to 1, d goes to 6 after H,x,y,a,b,c, and
        // e,f go to 7; the first whole-list value reports no inserted range.
        assertEquals(Arrays.asList(1, 1, 6, 7), inserted);

        // Child 4 is b:2 (after H,x,y,a), but the click reports position 3, the item's index
        // without the header.
        list.getChildAt(4).performClick();
        assertEquals(Arrays.asList("3=b:2"), clicks);

        // null empties the list but keeps the header, and an update on the empty list adds
        // nothing.
        assertEquals("H", rows(null));
        assertEquals("H", rows(DataChange.of(4, "b:3")));
    }

    @Test
    public void deletingARowAboveTheScreenKeepsClicksOnTheShownItem() {
        List<String> items = new ArrayList<>();
        for (char c = 'a'; c <= 'z'; c++) {
            items.add(c + ":1");
        }
        rows(items);
        // Position 26 is z, the last of 27 rows when the header is counted.
        list.scrollToPosition(26);
        shadowOf(Looper.getMainLooper()).idle();
        rows(DataChange.of(5, "a:1"));
        View last = list.getChildAt(list.getChildCount() - 1);
        last.performClick();
        // z was item 25; once a is removed above the screen, z is item 24, and the click reports
        // that current index.
        assertEquals(Arrays.asList("24=z:1"), clicks);
        assertEquals("z:1", ((TextView) last.findViewById(R.id.textTitle)).getText().toString());
    }

    @Test
    public void aHiddenHeaderTakesNoRow() {
        // A GONE header gets no row at all.
        header.setVisibility(View.GONE);
        assertEquals("a:1,b:1", rows(Arrays.asList("a:1", "b:1")));
    }

    @Test
    public void hiddenHeadersAndFootersLeaveTheirRowsToTheVisibleOnes() {
        View hiddenHeader = new View(list.getContext());
        hiddenHeader.setVisibility(View.GONE);
        View shownHeader = new View(list.getContext());
        View footer = new View(list.getContext());
        View hiddenFooter = new View(list.getContext());
        hiddenFooter.setVisibility(View.GONE);
        rows(Arrays.asList("a:1"));
        // Wraps the list's own adapter, whose rows are H and a:1.
        HeaderFooterAdapter adapter = HeaderFooterAdapter.wrap(list.getAdapter())
                .addHeader(hiddenHeader).addHeader(shownHeader).addFooter(footer).addFooter(hiddenFooter);

        // The wrapped adapter has two rows, H and a:1; the hidden header and hidden footer are
        // skipped, so one shown header and one footer make four.
        assertEquals(4, adapter.getItemCount());
        assertSame(shownHeader, adapter.onCreateViewHolder(list, adapter.getItemViewType(0)).itemView);
        assertSame(footer, adapter.onCreateViewHolder(list, adapter.getItemViewType(3)).itemView);
    }
}
