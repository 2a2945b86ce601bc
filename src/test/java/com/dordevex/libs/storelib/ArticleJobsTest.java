/*
 * Drives the app's advice, FAQ, news, jobs and arguments screens through the helpers of
 * AppTestBase. Each test calls start(), taps a start-page link, then checks the activity that
 * current() returns and the rows and texts of its views against the test server's data. Steps
 * whose result arrives later are followed by settle(). Actions that send data are clicked inside
 * synchronized (server). The server field is shared, and its reports map is read back to see what
 * the app sent.
 */
package com.dordevex.libs.storelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ArticleJobsTest extends AppTestBase {
    @Test
    public void adviceCategoriesListArticlesWithTheirItemsAndLinks() {
        start();
        tap("Advice");
        assertTrue(current() instanceof AdviceCategories);
        // Two categories are listed; row 0 opens the article list headed "Garden care", whose rows
        // show a teaser under each article.
        assertEquals(2, rows(R.id.advicecategoriesListView));
        tapRow(R.id.advicecategoriesListView, 0);
        assertTrue(current() instanceof AdviceList);
        assertEquals("Garden care", text(current(), R.id.eptoptitle));
        assertEquals(2, rows(R.id.adviceListView));
        assertEquals("Choose a pot with a hole in the bottom.", rowText(R.id.adviceListView, 0, R.id.adviceteaser));
        tapRow(R.id.adviceListView, 0);
        assertTrue(current() instanceof AdviceDetail);
        assertEquals("Planting in pots", text(current(), R.id.advicedetailheader));
        // The article's HTML shows rendered only.
        assertEquals(View.GONE, current().findViewById(R.id.advicedetailtext).getVisibility());
        // The goto-items view is visible for this first article. The same view is clicked later on
        // the linked article to reach that article's items.
        View items = current().findViewById(R.id.advicedetailgotoitems);
        assertEquals(View.VISIBLE, items.getVisibility());

        // The article's link opens the article it names.
        WebView html = current().findViewById(R.id.advicedetailhtml);
        // The link goes straight to the WebView's client, as a tap in the page would. The
        // action:article form with articleid 502 must swap the detail to the article headed
        // "Garden furniture care".
        shadowOf(html).getWebViewClient().shouldOverrideUrlLoading(html, "action:article;articleid:502");
        settle();
        assertEquals("Garden furniture care", text(current(), R.id.advicedetailheader));
        // Goto-items on the linked article must lead to an ItemList of two rows.
        current().findViewById(R.id.advicedetailgotoitems).performClick();
        settle();
        assertTrue(current() instanceof ItemList);
        assertEquals(2, rows(R.id.itemListView));
    }

    @Test
    public void faqSearchesArticlesAndAsks() {
        start();
        tap("Questions and answers");
        // Questions and answers opens the same category screen as Advice, here with one category.
        assertEquals(1, rows(R.id.advicecategoriesListView));
        current().findViewById(R.id.advicecategoriessearch).performClick();
        EditText search = current().findViewById(R.id.adviceSearchText);
        // A two-letter term does not search. The user stays on the screen and a dialog is showing.
        search.setText("de");
        current().findViewById(R.id.adviceSearchButton).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // "deliver" matches one question, whose header is checked in row 0.
        search.setText("deliver");
        current().findViewById(R.id.adviceSearchButton).performClick();
        settle();
        assertTrue(current() instanceof AdviceList);
        assertEquals(1, rows(R.id.adviceListView));
        assertEquals("Do you deliver?", rowText(R.id.adviceListView, 0, R.id.adviceheader));
        // An '&' in the text is part of the search.
        tap("Questions and answers");
        current().findViewById(R.id.advicecategoriessearch).performClick();
        ((EditText) current().findViewById(R.id.adviceSearchText)).setText("t&c");
        current().findViewById(R.id.adviceSearchButton).performClick();
        settle();
        // The term "t&c" must give exactly one hit, the returns question.
        assertEquals(1, rows(R.id.adviceListView));
        assertEquals("Can I return an item?", rowText(R.id.adviceListView, 0, R.id.adviceheader));

        tap("Questions and answers");
        // The question button of the category screen opens AdviceAsk.
        current().findViewById(R.id.advicecategoriesquestion).performClick();
        assertTrue(current() instanceof AdviceAsk);
    }

    @Test
    public void articleLinkOpensTheArticlesOfACategory() {
        start();
        // The "Garden care" link opens its article list directly, and "Advice categories" opens
        // the category list, without going through Advice.
        tap("Garden care");
        assertTrue(current() instanceof AdviceList);
        assertEquals(2, rows(R.id.adviceListView));
        tap("Advice categories");
        assertTrue(current() instanceof AdviceCategories);
        assertEquals(2, rows(R.id.advicecategoriesListView));
    }

    @Test
    public void newsListsTheNewsAndOpensOne() {
        start();
        tap("News");
        // News reuses AdviceList under the title "News". Row 1 opens the "Summer sale" detail.
        assertTrue(current() instanceof AdviceList);
        assertEquals("News", text(current(), R.id.eptoptitle));
        assertEquals(2, rows(R.id.adviceListView));
        tapRow(R.id.adviceListView, 1);
        assertEquals("Summer sale", text(current(), R.id.advicedetailheader));
    }

    @Test
    public void jobsFilterByCountyOrCategoryOneAtATime() {
        start();
        tap("Jobs");
        // Four jobs show unfiltered.
        assertEquals(4, rows(R.id.jobListView));
        current().findViewById(R.id.jobpickcounty).performClick();
        AlertDialog counties = ShadowAlertDialog.getLatestAlertDialog();
        // The county list starts with "Alle", and item 3 is Oslo. Choosing Oslo leaves two jobs.
        assertEquals("Alle", counties.getListView().getAdapter().getItem(0));
        assertEquals("Oslo", counties.getListView().getAdapter().getItem(3));
        shadowOf(counties).clickOnItem(3);
        assertEquals(2, rows(R.id.jobListView));

        current().findViewById(R.id.jobpickcategory).performClick();
        AlertDialog positions = ShadowAlertDialog.getLatestAlertDialog();
        // The place of "Store clerk" in the category list is found by scanning, not fixed. The
        // loop assumes the entry is there.
        int clerk = 0;
        while (!positions.getListView().getAdapter().getItem(clerk).equals("Store clerk"))
            clerk++;
        shadowOf(positions).clickOnItem(clerk);
        // The county filter is reset: clerks of every county.
        assertEquals(2, rows(R.id.jobListView));
        assertEquals("Drammen", rowText(R.id.jobListView, 1, R.id.jobplace));
        // The same category dialog is clicked again. Its item 0 lifts the filter, giving all four
        // jobs back.
        shadowOf(positions).clickOnItem(0);
        assertEquals(4, rows(R.id.jobListView));
        tapRow(R.id.jobListView, 0);
        assertTrue(current() instanceof JobDetail);
        // Row 0 of the unfiltered list opens the part-time clerk job.
        assertEquals("Part time clerk", text(current(), R.id.jobdetailshortdescription));
    }

    @Test
    public void argumentsAreListedAddedLikedAndReported() {
        start();
        tap("Arguments");
        assertTrue(current() instanceof ArgumentList);
        assertEquals(2, rows(R.id.argumentListView));
        // Each argument row shows a quote mark and a space before the content.
        assertEquals("\" Good value for the price.", rowText(R.id.argumentListView, 0, R.id.argumentrowcontent));

        current().findViewById(R.id.argumentadd2).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.argumentaddUserid)).setText("Al");
        ((EditText) add.findViewById(R.id.argumentaddContent)).setText("Friendly staff in every store.");
        // The checks come in order: a two-letter name fails first, then content under ten
        // characters. The same dialog is edited again after each toast.
        add.findViewById(R.id.argumentaddOK).performClick();
        assertEquals("Name must be at least 3 characters", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.argumentaddUserid)).setText("Alf");
        ((EditText) add.findViewById(R.id.argumentaddContent)).setText("Short");
        add.findViewById(R.id.argumentaddOK).performClick();
        assertEquals("Arguments must be at least 10 characters", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.argumentaddContent)).setText("Friendly staff in every store.");
        // The argument is sent off the main thread, which goes on while the server works.
        synchronized (server) {
            add.findViewById(R.id.argumentaddOK).performClick();
        }
        settle();
        // The new argument comes first, making three rows.
        assertEquals(3, rows(R.id.argumentListView));
        assertEquals("\" Friendly staff in every store.", rowText(R.id.argumentListView, 0, R.id.argumentrowcontent));

        android.widget.ListView list = current().findViewById(R.id.argumentListView);
        // Row views are built through the adapter's getView, so the like and report buttons of row
        // 1 are clicked on a freshly made view. The count is read after settle().
        list.getAdapter().getView(1, null, list).findViewById(R.id.argumentrowlike).performClick();
        settle();
        assertEquals("1 like this", rowText(R.id.argumentListView, 1, R.id.argumentrowlikes));

        list.getAdapter().getView(1, null, list).findViewById(R.id.argumentrowreport).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The server counts one report under "arguments/702", the key of the row-1 argument.
        assertEquals(1, (int) server.reports.get("arguments/702"));
        // Cancel closes the add dialog, also after the report dialog was shown.
        current().findViewById(R.id.argumentadd2).performClick();
        // The dialog captured earlier is used again, so the add button is expected to show that
        // same dialog.
        add.findViewById(R.id.argumentaddCancel).performClick();
        assertFalse(add.isShowing());
    }
}
