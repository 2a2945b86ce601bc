/*
 * Intercepts links clicked in a WebView and turns URLs containing "action:" verbs into in-app
 * screens, each started through ViewsGroup.group's LocalActivityManager and swapped in with
 * replaceView. The constructor prebuilds one Intent per screen and loads up to four extra activity
 * classes from another installed package. mailto links open a mail client, and URLs matching
 * configured direct links open in an outside viewer. Every other URL loads in the view itself,
 * optionally with scrolling blocked. After a load error it shows a fallback page once.
 */
package com.dordevex.libs.storelib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.MailTo;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import dalvik.system.PathClassLoader;

import java.net.URLDecoder;

public class ResponsiveWebView extends WebView {

	/**
	 * Set after the first load error so the fallback page is loaded only once; each new link
	 * resets it to false.
	 */
	boolean nocomm = false;
	Resources res = getResources();
	Context context;
	/**
	 * Each of these stays null unless loadCustomClasses found its class; the "action:i1" to
	 * "action:i4" branches check for null before use.
	 */
	Intent customIntent1,customIntent2, customIntent3, customIntent4;
	/**
	 * Created only when fetchStores is "1"; every store-list branch checks the same flag before
	 * touching it.
	 */
	Intent iStores=null;
	CommServices commServices= CommServices.getSingletonObject();
	StoreData storeData=StoreData.getSingletonObject();
	@SuppressWarnings("deprecation")
	public ResponsiveWebView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		Toast.makeText(context, "Use of obsolete Activity", Toast.LENGTH_LONG)
				.show();

		// load common Activities
		final Intent iItemList = new Intent(context, ItemList.class);
		if (res.getString(R.string.fetchStores).equals("1")) {
			iStores = new Intent(context, Stores.class);
		}
		
		// These intents are built once and reused for every click. Extras therefore pile up, and a
		// key that a later link does not set keeps its earlier value.
		final Intent iCoupons = new Intent(context, Coupons.class);
		final  Intent iOffers = new Intent(context, Offers.class);
		final Intent iItemSearch = new Intent(context, ItemSearch.class);
		final Intent iMasterSearch = new Intent(context, MasterSearch.class);
		final  Intent iWishList = new Intent(context, WishList.class);
		final Intent iJobs = new Intent(context, JobList.class);
		final Intent iAdviceCategories = new Intent(context, AdviceCategories.class);
		final Intent iAdviceList = new Intent(context,	 AdviceList.class);
		final Intent iImageGallery = new Intent(context, ImageGallery.class);
		final Intent iItemDetail = new Intent(context, ItemDetail.class);
		final Intent iMp3 = new Intent(context, StreamingMp3Player.class);
		final Intent iFilteredItemSearch = new Intent(context,
				FilteredItemSearch.class);
		final Intent iMonitor = new Intent(context, Monitor.class);

		// load custom Activities
		loadCustomClasses() ;
				
		// Handle some urls by the app
		setWebViewClient(new WebViewClient() {
			// Branches are picked with contains(), so the first match in this chain wins and their
			// order matters. For example, a URL with "notification" anywhere in it takes the empty
			// notification branch before any later action is tested.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("rESPOSIVEwEBvIEW url", url);

				// Rewrites the query so every parameter reads "key:value;". For example,
				// "action:itemList?param1=a&param2=b" becomes
				// "action:itemList;param1:a;param2:b;". The extractors below depend on the
				// trailing ';' to find where each value ends.
				if (url.contains("action:")) {
					url = url.replace("?", ";");
					url = url.replace("&", ";");
					url = url.replace("=", ":");
					url = url.replace(";;", ";");
					if (url.substring(url.length() - 1, url.length()) != ";")
						url = url + ";";
				}

				// A new navigation may fall back to the error page again.
				nocomm = false;
				commServices.usageTracker(url);
				if (url.contains("action:itemList")) {

					String param2 = "";

					// Each value starts right after its key and colon and ends at the next ';'. In
					// "action:itemList;param1:a;param2:b;", "param1:" begins at 16, so the value
					// spans 23 to 24 and yields "a". param1 and param2 are passed on without
					// URL-decoding.
					if (url.contains("param1")) {
						iItemList.putExtra(
								"param1",
								url.substring(
										url.indexOf("param1:") + 7,
										url.indexOf(";",
												url.indexOf("param1:") + 7)));
					} else {
						iItemList.putExtra("param1", "");
					}

					if (url.contains("param2")) {
						param2 = url.substring(url.indexOf("param2:") + 7, url
								.indexOf(";", url.indexOf("param2:") + 7));
						iItemList.putExtra("param2", param2);
					} else {
						iItemList.putExtra("param2", "");
					}

					// Headings are URL-decoded, unlike param1 and param2. A text search without an
					// explicit heading gets "Search : " plus the decoded param2.
					if (url.contains("heading:")) {
						iItemList
								.putExtra(
										"Heading",
										URLDecoder
										.decode(url.substring(
												url.indexOf("heading:") + 8,
												url.indexOf(";",
														url.indexOf("heading:") + 8))));

					} else if (url.contains("param1:textsearch")) {
						iItemList.putExtra("Heading", "Search : "
								+ URLDecoder.decode(param2));
					}

					if (url.contains("group:")) {
						url.substring(
								url.indexOf("group:") + 6,
								url.indexOf(";",
										url.indexOf("group:") + 6)).replace(
										"%", "prooosent");
						iItemList
								.putExtra(
										"Group",
										URLDecoder
										.decode(url.substring(
												url.indexOf("group:") + 6,
												url.indexOf(";",
														url.indexOf("group:") + 6))));
					} else {
						iItemList.putExtra("Group", "");
					}

					// Common pattern: start the activity under an id in the group's
					// LocalActivityManager, take its decor view and replace the shown view.
					// Returning true stops the WebView from loading the URL. This list screen is
					// started under the same id, "offers", as the offers branch.
					View tabView = ViewsGroup.group
							.getLocalActivityManager()
							.startActivity(
									"offers",
									iItemList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
					ViewsGroup.group.replaceView(tabView);

					return true;

				} else if (url.contains("action:offers")) {
					if (url.contains("heading:")) {
						iOffers
								.putExtra(
										"Heading",
										URLDecoder.decode(url.substring(url
												.indexOf("heading:") + 8, url
												.indexOf(";", url
														.indexOf("heading:") + 8))));
					}
					View tabView = ViewsGroup.group
							.getLocalActivityManager()
							.startActivity(
									"offers",
									iOffers.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
									.getDecorView();
					ViewsGroup.group.replaceView(tabView);
					
					return true;
				}  else if (url.contains("action:storeList")) {
					// With store fetching off, iStores is null, so the link is swallowed and
					// nothing opens.
					if (res.getString(R.string.fetchStores).equals("1")) {
						iStores.putExtra("stores", "primary");
						View tabView = ViewsGroup.group
								.getLocalActivityManager()
								.startActivity(
										"stores",
										iStores.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
										.getDecorView();
						ViewsGroup.group.replaceView(tabView);
					}
					return true;
				} else if (url.contains("action:altstoreList")) {
					if (res.getString(R.string.fetchStores).equals("1")) {
						iStores.putExtra("stores", "alt");
						// altformat is set only when present. Otherwise the value from an earlier
						// alternate-store link stays on the reused intent.
						if (url.contains("altformat:"))
							iStores
									.putExtra(
											"altformat",
											URLDecoder.decode(url.substring(
													url.indexOf("altformat:") + 10,
													url.indexOf(";", url
															.indexOf("altformat:") + 10))));
						View tabView = ViewsGroup.group
								.getLocalActivityManager()
								.startActivity(
										"stores",
										iStores.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
										.getDecorView();
						ViewsGroup.group.replaceView(tabView);
					}
					return true;
				} else if (url.contains("action:allstoreList")) {
					if (res.getString(R.string.fetchStores).equals("1")) {
						iStores.putExtra("stores", "all");
						View tabView = ViewsGroup.group
								.getLocalActivityManager()
								.startActivity(
										"stores",
										iStores.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
										.getDecorView();
						ViewsGroup.group.replaceView(tabView);
					}
					return true;
				} else if (url.contains("action:coupons")) {
					View tabView = ViewsGroup.group
							.getLocalActivityManager()
							.startActivity(
									"coupons",
									iCoupons.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
									.getDecorView();
					ViewsGroup.group.replaceView(tabView);
					return true;
				} else if (url.contains("action:itemSearch")) {
					// The search screen is always opened with param1 "0".
					iItemSearch.putExtra("param1", "0");
					View tabView = ViewsGroup.group
							.getLocalActivityManager()
							.startActivity(
									"itemsearch",
									iItemSearch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
									.getDecorView();
					ViewsGroup.group.replaceView(tabView);
					return true;
				} else if (url.contains("action:masterSearch")) {
					if (url.contains("search:"))
						iMasterSearch
								.putExtra(
										"search",
										URLDecoder.decode(url.substring(
												url.indexOf("search:") + 7,
												url.indexOf(";",
														url.indexOf("search:") + 7))));
					else
						iMasterSearch.putExtra("search", "");
					View tabView = ViewsGroup.group
							.getLocalActivityManager()
							.startActivity(
									"mastersearch",
									iMasterSearch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
									.getDecorView();
					ViewsGroup.group.replaceView(tabView);
					return true;
				} else if (url.contains("action:wishList")) {
					// A wish list needs a listtype. Without one only a toast is shown, and the URL
					// is still consumed.
					if (url.contains("listtype")) {
						iWishList
								.putExtra(
										"listtype",
										url.substring(
												url.indexOf("listtype:") + 9,
												url.indexOf(";",
														url.indexOf("listtype:") + 9))

								);
						View tabView = ViewsGroup.group
								.getLocalActivityManager()
								.startActivity(
										"wishlist",
										iWishList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
										.getDecorView();
						ViewsGroup.group.replaceView(tabView);
						return true;
					} else {
						Toast.makeText(context,
								"listtype needs to be specified",
								Toast.LENGTH_LONG).show();
						return true;
					}
				} else if (url.contains("action:jobs")) {
					View tabView = ViewsGroup.group
							.getLocalActivityManager()
							.startActivity(
									"jobs",
									iJobs.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
									.getDecorView();
					ViewsGroup.group.replaceView(tabView);
					return true;
				} else if (url.contains("action:advice")
						| url.contains("action:faq")) {
					// "action:advice" is tested first, so a URL holding both verbs opens the
					// advice type.
					String type = "advice";
					// "action:advice" or "action:faq"
					// start categories screen
					if (url.contains("action:advice")) {
						type = "advice";
					} else if (url.contains("action:faq")) {
						type = "faq";
					}
					iAdviceCategories.putExtra("type", type);
					View tabView = ViewsGroup.group
							.getLocalActivityManager()
							.startActivity(
									"advice",
									iAdviceCategories.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
									.getDecorView();
					ViewsGroup.group.replaceView(tabView);
					return true;
				} else if (url.contains("action:news")) {
					String type = "news";
					// News skips the category screen and opens the list directly with an empty
					// category.
					iAdviceList.putExtra("category", "");
					iAdviceList.putExtra("advicetype", type);
					View tabView = ViewsGroup.group
							.getLocalActivityManager()
							.startActivity(
									"advice",
									iAdviceList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
									.getDecorView();
					ViewsGroup.group.replaceView(tabView);
					return true;
				} else if (url.contains("action:article")) {

					// An article link needs a type. Without it the link is consumed with an
					// "illegal call" toast.
					if (!url.contains("type:")) {
						Toast.makeText(context, "illegal call",
								Toast.LENGTH_SHORT).show();
						return true;
					}

					String articletype = url.substring(
							url.indexOf("type:") + 5,
							url.indexOf(";", url.indexOf("type:") + 5));
					Log.i("articletype", articletype);

					// Defaults when a key is absent: view "categories", teaser "1", and empty
					// category, theme, search and heading. None of these values is URL-decoded.
					String articleview = "categories";
					if (url.contains("view:")) {
						articleview = url.substring(url.indexOf("view:") + 5,
								url.indexOf(";", url.indexOf("view:") + 5));
					}
					Log.i("articleview", articleview);

					String articleteaser = "1";
					if (url.contains("teaser:")) {
						articleteaser = url.substring(
								url.indexOf("teaser:") + 7,
								url.indexOf(";", url.indexOf("teaser:") + 7));
					}
					Log.i("articleteaser", articleteaser);

					String articlecategory = "";
					if (url.contains("category:")) {
						articlecategory = url.substring(
								url.indexOf("category:") + 9,
								url.indexOf(";", url.indexOf("category:") + 9));
					}
					Log.i("articlecategory", articlecategory);

					String articletheme = "";
					if (url.contains("theme:")) {
						articletheme = url.substring(
								url.indexOf("theme:") + 6,
								url.indexOf(";", url.indexOf("theme:") + 6));
					}
					Log.i("articletheme", articletheme);

					String articlesearch = "";
					if (url.contains("search:")) {
						articlesearch = url.substring(
								url.indexOf("search:") + 7,
								url.indexOf(";", url.indexOf("search:") + 7));
					}
					Log.i("articlesearch", articlesearch);

					String articleheading = "";
					if (url.contains("heading:")) {
						articleheading = url.substring(
								url.indexOf("heading:") + 8,
								url.indexOf(";",
										url.indexOf("heading:") + 8));
					}
					Log.i("articlesearch", articlesearch);

					// "categories" opens the category screen with a teaser, and "articles" opens
					// the list with all extracted fields. Any other view also opens categories but
					// sets no teaser, so the reused intent keeps an earlier teaser.
					if (articleview.equals("categories")) {
						// call category view
						iAdviceCategories.putExtra("type", articletype);
						iAdviceCategories.putExtra("teaser", articleteaser);
						View tabView = ViewsGroup.group
								.getLocalActivityManager()
								.startActivity(
										"advice",
										iAdviceCategories
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
										.getDecorView();
						ViewsGroup.group.replaceView(tabView);
					} else if (articleview.equals("articles")) {
						iAdviceList.putExtra("category", articlecategory);
						iAdviceList.putExtra("theme", articletheme);
						iAdviceList.putExtra("search", articlesearch);
						iAdviceList.putExtra("teaser", articleteaser);
						iAdviceList.putExtra("advicetype", articletype);
						iAdviceList.putExtra("heading", articleheading);
						View tabView = ViewsGroup.group
								.getLocalActivityManager()
								.startActivity(
										"advice",
										iAdviceList
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
										.getDecorView();
						ViewsGroup.group.replaceView(tabView);
					} else {
						// call category view
						iAdviceCategories.putExtra("type", articletype);
						View tabView = ViewsGroup.group
								.getLocalActivityManager()
								.startActivity(
										"advice",
										iAdviceCategories
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
										.getDecorView();
						ViewsGroup.group.replaceView(tabView);
					}

					return true;

				} else if (url.contains("notification")) {
					// notification links are loaded by the view itself
				} else if (url.contains("action:sheetSearch")) {
					// Unlike the other branches, a fresh ItemList intent is built here each time,
					// so no extras carry over. The item shows in the heading as extracted, without
					// decoding.
					if (url.contains("itemSearch")) {
						// Everything after "itemSearch:" (the '=' was rewritten above) up to the next
						// ';' is taken as the search item. The offset 11 is the length of that key.
						String item = url.substring((url.indexOf("itemSearch:")+ 11),
								url.indexOf(";", url.indexOf("itemSearch:") + 11));
						Intent iItems = new Intent(context, ItemList.class);

						iItems.putExtra("Heading", "Search : " + item);
						iItems.putExtra("param1", "sheetSearch");
						iItems.putExtra("param2", item);

						View tabView = ViewsGroup.group
								.getLocalActivityManager()
								.startActivity(
										"itemlist",
										iItems.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
										.getDecorView();
						ViewsGroup.group.replaceView(tabView);

						url = "http://www.storeapi.example/api/pitchviews.php?session=123_abc&"
								+ "action=searchall&item=" + item;
						return true;
					} else {
						Toast.makeText(context,
								"itemSearch needs to be specified",
								Toast.LENGTH_LONG).show();
						return true;
					}

				} else if (url.contains("action:imageGallery")) {
					// Precondition: both "galleryid:" and "heading:" must be in the URL. If either
					// is missing, indexOf returns -1 and the substring bounds are no longer that
					// key's value.
					String galleryid = url.substring(
							url.indexOf("galleryid:") + 10,
							url.indexOf(";", url.indexOf("galleryid:") + 10));
					String heading = url.substring(url.indexOf("heading:") + 8,
							url.indexOf(";", url.indexOf("heading:") + 8));

					iImageGallery.putExtra("heading", heading);
					iImageGallery.putExtra("galleryid", galleryid);
					View tabView = ViewsGroup.group
							.getLocalActivityManager()
							.startActivity(
									"imageGallery",
									iImageGallery
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
									.getDecorView();
					ViewsGroup.group.replaceView(tabView);
					return true;
				} else if (url.contains("action:monitor")) {
					String heading = url.substring(url.indexOf("heading:") + 8,
							url.indexOf(";", url.indexOf("heading:") + 8));
					String mtype = url.substring(url.indexOf("type:") + 5,
							url.indexOf(";", url.indexOf("type:") + 5));

					iMonitor.putExtra("heading", heading);
					iMonitor.putExtra("mtype", mtype);
					// Started under the id "imageGallery", the same id the gallery branch uses.
					// Both heading and type are required, as in the gallery branch.
					View tabView = ViewsGroup.group
							.getLocalActivityManager()
							.startActivity("imageGallery",
									iMonitor
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
									.getDecorView();
					ViewsGroup.group.replaceView(tabView);
					return true;
				} else if (url.startsWith("mailto:")) {
					// Only URLs that begin with "mailto:" reach this branch. The parsed address,
					// subject, body and cc go into newEmailIntent. A missing mail client gets a
					// toast instead of a crash, and the current page is reloaded either way.
					MailTo mt = MailTo.parse(url);
					Intent i = newEmailIntent(context, mt.getTo(), mt
							.getSubject(), mt.getBody(), mt.getCc());
					try {
						context.startActivity(i);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(context, "No mail client installed",
								Toast.LENGTH_SHORT).show();
					}
					view.reload();
					return true;
				} else if (url.contains("action:settings")) {
					// Settings are shown by CommServices rather than through the activity group.
					commServices.viewSettings();
					return true;
				} else if (url.contains("action:randomMedia")) {

					// The heading is required here; it is decoded and shown by the player for a
					// random list.
					iMp3.putExtra("media", "randomlist");
					iMp3.putExtra("heading", URLDecoder.decode(url.substring(url
							.indexOf("heading:") + 8, url.indexOf(";", url
									.indexOf("heading:") + 8))));
					View tabView = ViewsGroup.group
							.getLocalActivityManager()
							.startActivity("mp3player",
									iMp3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
									.getDecorView();
					ViewsGroup.group.replaceView(tabView);
					return true;
				} else if (url.contains("action:filteredItemSearch")) {
					iFilteredItemSearch.putExtra("heading", URLDecoder
							.decode(url.substring(url.indexOf("heading:") + 8,
									url.indexOf(";", url.indexOf("heading:") + 8))));

					View tabView = ViewsGroup.group
							.getLocalActivityManager()
							.startActivity(
									"filteredItemSearch",
									iFilteredItemSearch
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
									.getDecorView();
					ViewsGroup.group.replaceView(tabView);
					return true;
				} else if (url.contains("action:i1")) {
					Log.i("i1", "1");
					// A custom class that failed to load makes its link a no-op that only logs
					// "null". The four custom branches differ only in index and id.
					if (customIntent1==null) { 
						Log.i("i1", "null"); 
						return true;
					}
					else
					{
						View tabView = ViewsGroup.group
								.getLocalActivityManager()
								.startActivity("i1",
										customIntent1
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
										.getDecorView();
						Log.i("i1", "2");
						ViewsGroup.group.replaceView(tabView);
						Log.i("i1", "3");
						return true;
					}
				} else if (url.contains("action:i2")) {
					Log.i("i2", "1");
					if (customIntent2==null) { 
						Log.i("i2", "null"); 
						return true;}
					else
					{

						View tabView = ViewsGroup.group
								.getLocalActivityManager()
								.startActivity("i2",
										customIntent2
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
										.getDecorView();
						Log.i("i2", "2");
						ViewsGroup.group.replaceView(tabView);
						Log.i("i2", "3");
						return true;
					}
				} else if (url.contains("action:i3")) {
					Log.i("i3", "1");
					if (customIntent3==null) { 
						Log.i("i3", "null"); 
						return true;}
					else
					{

						View tabView = ViewsGroup.group
								.getLocalActivityManager()
								.startActivity("i3",
										customIntent3
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
										.getDecorView();
						Log.i("i3", "2");
						ViewsGroup.group.replaceView(tabView);
						Log.i("i3", "3");
						return true;
					}
				} else if (url.contains("action:i4")) {
					Log.i("i4", "1");
					if (customIntent4==null) { 
						Log.i("i4", "null"); 
						return true;}
					else
					{
						View tabView = ViewsGroup.group
								.getLocalActivityManager()
								.startActivity("i4",
										customIntent4
										.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
										.getDecorView();
						Log.i("i4", "2");
						ViewsGroup.group.replaceView(tabView);
						Log.i("i4", "3");
						return true;
					}
				} else if (url.contains("action:na")) {
					// The reply is a short toast with the na string resource; nothing is loaded.
					Toast.makeText(context, res.getString(R.string.na),
							Toast.LENGTH_SHORT).show();
					return true;

				} else {
					// Fallback for URLs that matched no branch: the first configured direct-link
					// substring found in the URL sends it to an ACTION_VIEW handler outside the
					// app. URLs matching none fall through and load in this view.
					String[] directlinks = res.getStringArray(R.array.directlinks);
					for (String s:directlinks)
					{
						if (url.contains(s))
						{
							Intent intent=new Intent(Intent.ACTION_VIEW);
				            intent.setData(Uri.parse(url));
				            context.startActivity(intent);
							return true;

						}
					}
				}
				
				// Returning true for ACTION_MOVE consumes drag events, so the page cannot scroll
				// while taps still go through. Any URL without the flag clears the listener, which
				// turns scrolling back on.
				if (url.contains("noscroll=true")) {

					setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							return (event.getAction() == MotionEvent.ACTION_MOVE);
						}
					});
				} else
					setOnTouchListener(null);

				// The runtime class of the context must be exactly StartPage; a subclass does not
				// match, so no progress marker starts for it.
				if (context.getClass().equals(StartPage.class)) {
					Log.i("StartPage", "allwright");
					commServices.startProgressMarker();
				} else {
					Log.i("StartPage", "not");
				}

				// False lets the WebView load the URL itself.
				return false;
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Only the first error loads the nocomm page. Because the flag is set afterward, a
				// failure of the fallback page itself cannot trigger another load.
				if (nocomm == false)
					loadUrl(res.getString(R.string.nocommURI));
				nocomm = true;
			}
		});
	}

	/**
	 * Resolves the APK path of the package named by pname and builds a PathClassLoader over it,
	 * with the system class loader as parent. Each of the four configured class names is loaded on
	 * its own. Class.forName with initialize true runs that class's static initializers. A
	 * ClassNotFoundException is only printed and leaves that intent null, and a missing package is
	 * likewise only printed before the loads are still tried.
	 */
	private void loadCustomClasses() {
		String myApkName = "";
		
		String pName=res.getString(R.string.pname);
		String cName1=res.getString(R.string.class1);
		String cName2=res.getString(R.string.class2);
		String cName3=res.getString(R.string.class3);
		String cName4=res.getString(R.string.class4);
		try {
		  myApkName = context.getPackageManager().getApplicationInfo(
		    pName, 0).sourceDir;

		} catch (PackageManager.NameNotFoundException e) {
		  e.printStackTrace();
		}
		final PathClassLoader myClassLoader = new PathClassLoader(
		  myApkName, ClassLoader.getSystemClassLoader());

		Class<?> clazz1 = null;
		try {
			clazz1 = Class.forName(cName1, true, myClassLoader);
			customIntent1 = new Intent(context, clazz1);
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
		try {
			clazz1 = Class.forName(cName2, true, myClassLoader);
			customIntent2 = new Intent(context, clazz1);
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
		try {
			clazz1 = Class.forName(cName3, true, myClassLoader);
			customIntent3 = new Intent(context, clazz1);
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
		try {
			clazz1 = Class.forName(cName4, true, myClassLoader);
			customIntent4 = new Intent(context, clazz1);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds an ACTION_SEND intent typed message/rfc822. EXTRA_EMAIL and EXTRA_CC are String
	 * arrays, so the single address and cc are wrapped. A null cc is stored as a null extra, not
	 * as an array holding null.
	 */
	public static Intent newEmailIntent(Context context, String address,
			String subject, String body, String cc) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[] { cc });
		intent.setType("message/rfc822");
		return intent;
	}

}
