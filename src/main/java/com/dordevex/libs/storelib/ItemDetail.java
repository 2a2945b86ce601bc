/*
 * Shows the shared StoreData's currentItem inside the ViewsGroup container. onCreate fills the
 * heading, texts, prices, offer badge and image, and wires the gift-list, shopping-list, share,
 * media, PDF and external-link actions. List changes go through onCreateDialog, which edits the
 * shared lists and reports each change to the server through CommServices. The PDF download runs
 * on a worker thread. CommServices then calls update(), which posts to tHandler so that the
 * progress dialog is closed and the PDF opened on the thread that built the handler.
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONArray;

/**
 * Implements Observer so that CommServices can hand back results of the calls made with
 * ob_itemdetails, which onCreate points at this instance.
 */
public class ItemDetail extends Activity implements Observer {

    Context context;
    Resources res;
    /**
     * Both are process-wide singletons. storeData.currentItem must be set before this activity
     * starts, because onCreate dereferences it with no null check.
     */
    CommServices commServices = CommServices.getSingletonObject();
    StoreData storeData = StoreData.getSingletonObject();
    TextView itemDetailHeader, itemDetailText2, itemDetailPrice, itemDetailNormalPrice;
    WebView itemDetailImage;
    ImageView offermarker, tip, medialink, pdflink, bubbleimage;
    ImageView wish, shopping;
    /**
     * Quantity labels "1" to "50" for the add dialog's spinner. They are filled in onCreateDialog
     * and read again when OK is pressed.
     */
    String[] wnums;
    Button navbarBack;
    TextView navbarHeading, itemInfo1, itemInfo2, itemInfo3, bubbletext;
    String sendurl;
    /**
     * Holds "giftlist" or "shoppinglist", set by the matching icon click just before a dialog
     * opens. The dialog titles, the list that gets edited and the server URL's listtype parameter
     * all read it.
     */
    String listType;
    WebView extlink;
    /**
     * Each flag is true when currentItem was found, by reference, in the matching list during
     * onCreate. It makes the icon open the remove dialog instead of the add dialog.
     */
    boolean inwishlist = false;
    boolean inshoppinglist = false;
    TextView itemDetailPricePre, itemDetailNormalPricePre;
    /**
     * Built in onCreate without an explicit Looper, so its messages are handled on the UI thread
     * that ran onCreate, whichever thread sends them.
     */
    Handler tHandler;
    /**
     * Created by the PDF icon click before the download thread starts, and cancelled by tHandler
     * once the download is reported finished.
     */
    ProgressDialog pdialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.itemdetail);

        // The PDF download and both list-update calls below pass this field to CommServices, so
        // results come back to update() on this activity.
        commServices.ob_itemdetails = this;

        res = getResources();
        context = this;

        // Message 0 is the only case handled: update() sends it when the download finishes. The
        // progress dialog is closed, fromPDF is set (onKeyUp clears it again), and the same
        // "bbpitchsheet.pdf" name passed to downloadToSDCard is opened.
        tHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        pdialog.cancel();
                        storeData.fromPDF = true;

                        commServices.viewPDF(
                                "http://"
                                        + storeData.currentItem.getPDFLink(),
                                "bbpitchsheet.pdf");

                        break;
                }
            }
        };

        // Layout switches in string resources are compared with "1"; any other value keeps the
        // layout's default look.
        if (res.getString(R.string.itemWhiteBackground).equals("1")) {
            LinearLayout itemdetailroot = (LinearLayout) findViewById(R.id.itemdetailroot);
            itemdetailroot.setBackgroundColor(Color.WHITE);
        }

        LinearLayout titlell = (LinearLayout) findViewById(R.id.titleLinearLayout01);
        LinearLayout titlell2 = (LinearLayout) findViewById(R.id.titleLinearLayout02);

        if (res.getString(R.string.headerback).equals("1")) {
            titlell.setBackgroundDrawable(res
                    .getDrawable(R.drawable.header_gradient));
            titlell2.setBackgroundColor(res.getColor(R.color.background));
        }

        navbarHeading = (TextView) findViewById(R.id.eptoptitle);
        // When the wished count is nonzero it prefixes the title, so a count of 3 and the text
        // "Lamp" give "3 Lamp".
        navbarHeading.setText(storeData.currentItem.getItemText1());
        if (storeData.currentItem.getWished() != 0)
            navbarHeading.setText(storeData.currentItem.getWished() + " "
                    + storeData.currentItem.getItemText1());

        navbarHeading.setTypeface(storeData.tf);
        // Titles longer than 15 characters drop to text size 15 to fit the navbar.
        if (storeData.currentItem.getItemText1().length() > 15)
            navbarHeading.setTextSize(15);

        navbarBack = (Button) findViewById(R.id.epback);
        navbarBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ViewsGroup.group.back();
            }
        });

        itemDetailHeader = (TextView) findViewById(R.id.itemdetailheader);
        itemDetailHeader.setText(storeData.currentItem.getItemText2());

        itemDetailText2 = (TextView) findViewById(R.id.itemdetailtext2);

        TextView filter2 = (TextView) findViewById(R.id.europris_itemdetailfilter2);
        filter2.setText(storeData.currentItem.getFilter2());

        itemDetailText2.setText(storeData.currentItem.getItemDescription());

        itemDetailPrice = (TextView) findViewById(R.id.itemdetailprice);
        itemDetailPrice.setText(storeData.currentItem.getPrice());
        itemDetailPrice.setPadding(10, 7, 10, 7);
        // The padding set just above keeps the price text clear of the pricebox drawable's edges.
        itemDetailPrice.setBackgroundDrawable(res
                .getDrawable(R.drawable.pricebox_container));

        itemDetailImage = (WebView) findViewById(R.id.itemdetailimage);

        // The image view only renders a static HTML snippet, so scripts and zoom controls are
        // turned off.
        itemDetailImage.getSettings().setJavaScriptEnabled(false);
        itemDetailImage.getSettings().setBuiltInZoomControls(false);

        if (res.getString(R.string.itemDetailWhiteBackground).equals("1"))
            itemDetailImage.setBackgroundColor(Color.WHITE);
        else {
            itemDetailImage.setBackgroundColor(res
                    .getColor(R.color.backgroundtop));
        }
        // The initial scale fits the 420-pixel design width to the screen and is then adjusted by
        // itemScaleAdjust in tenths. For example, on an 840-pixel screen getScale() returns 200,
        // and an adjust value of 10 keeps it at 200.
        itemDetailImage.setInitialScale(getScale()
                * Integer.parseInt(res.getString(R.string.itemScaleAdjust))
                / 10);
        String imgtmp = res.getString(R.string.htmlserver) + "noimage.png";

        if (storeData.currentItem.getImageLink().length() > 5)
            imgtmp = "http://" + storeData.currentItem.getImageLink();
        // htmlEncode escapes quotes and angle brackets, so the URL cannot close the src attribute
        // early.
        String imgvar = "<img "
                + res.getString(R.string.itemDetailImageStyling) + " src='"
                + TextUtils.htmlEncode(imgtmp) + "'/>";
        itemDetailImage.loadData("<body width='300px'>" + imgvar + "</body>",
                "text/html", "UTF-8");

        commServices.mlog("itemdetail imgvar", imgvar);
        offermarker = (ImageView) findViewById(R.id.itemdetailoffermarker);

        itemDetailNormalPrice = (TextView) findViewById(R.id.itemdetailnormalprice);
        itemDetailNormalPricePre = (TextView) findViewById(R.id.itemdetailnormalpricepre);
        itemDetailPricePre = (TextView) findViewById(R.id.itemdetailpricepre);

        bubbleimage = (ImageView) findViewById(R.id.itemdetailbubbleimage);
        bubbletext = (TextView) findViewById(R.id.itemdetailbubbletext);

        // A positive priority marks an offer. The offer layout shows the marker, the normal price
        // with its prefix, and the offer price colour, plus the rotated bubble when bubble text
        // exists.
        if (storeData.currentItem.getPriority() > 0) {
            offermarker.setVisibility(View.VISIBLE);
            itemDetailNormalPrice.setVisibility(View.VISIBLE);
            itemDetailNormalPrice.setText(storeData.currentItem
                    .getNormalPrice());

            itemDetailNormalPricePre.setVisibility(View.VISIBLE);
            itemDetailPricePre.setVisibility(View.VISIBLE);
            if (storeData.currentItem.getBubbleText().length() > 0) {
                bubbleimage.setVisibility(View.VISIBLE);
                bubbletext.setVisibility(View.VISIBLE);
                bubbletext.setText(storeData.currentItem.getBubbleText());
                RotateAnimation ranim = (RotateAnimation) AnimationUtils
                        .loadAnimation(context, R.anim.offerrotate);
                // setFillAfter keeps the bubble text at its final rotation after the animation
                // ends instead of snapping back.
                ranim.setFillAfter(true);
                bubbletext.setAnimation(ranim);
            }

            itemDetailPrice.setTextColor(res.getColor(R.color.offerprice));
            itemDetailPricePre.setTextColor(res.getColor(R.color.offerprice));
            // Both branches apply the bold style after setting the colour.
            itemDetailPrice.setTextAppearance(this, R.style.boldText);
        } else {
            offermarker.setVisibility(View.INVISIBLE);
            itemDetailNormalPrice.setVisibility(View.GONE);
            itemDetailNormalPricePre.setVisibility(View.GONE);
            itemDetailPricePre.setVisibility(View.GONE);
            itemDetailPrice.setTextColor(res.getColor(R.color.price));
            itemDetailPrice.setTextAppearance(this, R.style.boldText);

            bubbleimage.setVisibility(View.GONE);
            bubbletext.setVisibility(View.GONE);
        }
        // The detail font is loaded only when its asset name is set.
        if (storeData.res.getString(R.string.itemdetailFont).length() > 0) {
            itemDetailPrice.setTypeface(Typeface.createFromAsset(getAssets(),
                    res.getString(R.string.itemdetailFont)));
            itemDetailPricePre.setTypeface(Typeface.createFromAsset(getAssets(),
                    res.getString(R.string.itemdetailFont)));

        }
        // The bubble font is loaded only when its asset name is longer than one character.
        if (res.getString(R.string.itembubbletextFont).length() > 1)
            bubbletext.setTypeface(Typeface.createFromAsset(getAssets(), res
                    .getString(R.string.itembubbletextFont)));

        wish = (ImageView) findViewById(R.id.itemdetailgift);
        // The loop compares references, not contents, so only the very object held as currentItem
        // switches the icon to giftminus and sets inwishlist.
        if (res.getString(R.string.GiftlistActive).equals("1")) {
            for (Item i : storeData.wishList) {
                if (i == storeData.currentItem) {
                    wish.setImageDrawable(res.getDrawable(R.drawable.giftminus));
                    inwishlist = true;
                }
            }
        } else
            wish.setVisibility(View.GONE);
        shopping = (ImageView) findViewById(R.id.itemdetailcart);
        if (res.getString(R.string.ShoppinglistActive).equals("1")) {
            for (Item i : storeData.shoppingList) {
                if (i == storeData.currentItem) {
                    shopping.setImageDrawable(res.getDrawable(R.drawable.cartminus));
                    inshoppinglist = true;
                }
            }
        } else
            shopping.setVisibility(View.GONE);

        wish.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // listType must be set before showDialog, because onCreateDialog and the dialog's
                // buttons read it to choose the title and the target list.
                listType = "giftlist";
                if (inwishlist)
                    ItemDetail.this.showDialog(DIALOG_REMOVE);
                else
                    ItemDetail.this.showDialog(DIALOG_ADD);

            }

        });

        shopping.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                listType = "shoppinglist";
                if (inshoppinglist)
                    ItemDetail.this.showDialog(DIALOG_REMOVE);
                else
                    ItemDetail.this.showDialog(DIALOG_ADD);

            }

        });

        tip = (ImageView) findViewById(R.id.itemdetailtip);
        tip.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Builds a share intent with an attached PNG of the item image and an HTML body,
                // then offers it through a chooser.
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("image/png");

                String filename = "item";
                Bitmap im = commServices.getBitmap("http://"
                        + storeData.currentItem.getImageLink());

                if (im != null) {
                    try {
                        // createTempFile gives a unique name in the cache folder; that name
                        // becomes the last segment of the content URI below.
                        File tempFile = File.createTempFile(filename, ".png",
                                getCacheDir());
                        filename = tempFile.getName();
                        tempFile.delete();

                        FileOutputStream fos = new FileOutputStream(tempFile);
                        // PNG is lossless, so the quality argument of 100 has no effect on the
                        // written file.
                        im.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                        fos.close();

                    } catch (IOException e) {
                    }
                }

                String tipmedialink = "";
                // A media link longer than 3 characters adds a line pointing to it in the message
                // body.
                if (storeData.currentItem.getMediaLink().length() > 3)
                    tipmedialink = "<br>" + res.getString(R.string.tipafriendmedia) + " http://"
                            + storeData.currentItem.getMediaLink();

                // The attachment is passed as a content URI ending in the cache file name, not as
                // a file path.
                i.putExtra(
                        Intent.EXTRA_STREAM,
                        Uri.parse("content://com.dordevex.storelib.provider.files/"
                                + filename));

                i.putExtra(Intent.EXTRA_SUBJECT,
                        res.getString(R.string.tipafriendheader));
                // Html.fromHtml turns the markup into styled text, so receiving apps get formatted
                // text rather than raw tags.
                i.putExtra(
                        Intent.EXTRA_TEXT,
                        Html.fromHtml("<html><body>" +
                                res.getString(R.string.tipafriendhello) +
                                "<p style='font-size:400%'>"
                                + res.getString(R.string.tipafriendbody)
                                + tipmedialink
                                + "</p><BIG><B>"
                                + storeData.currentItem.getItemText1() + ", "
                                + storeData.currentItem.getPrice() +
                                "</B></BIG><BR></body></html>"));

                // The chooser throws ActivityNotFoundException when no app can take the intent; a
                // short toast is shown instead.
                try {
                    startActivity(Intent.createChooser(i,
                            res.getString(R.string.tipafriend)));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(ItemDetail.this,
                            "There are no email clients installed.",
                            Toast.LENGTH_SHORT).show();
                }

            }
        });

        medialink = (ImageView) findViewById(R.id.itemdetailmedialink);
        pdflink = (ImageView) findViewById(R.id.itemdetailpdflink);

        // Each link icon appears only when its stored link is longer than one character.
        if (storeData.currentItem.getPDFLink().length() > 1) {
            pdflink.setVisibility(View.VISIBLE);
        }

        if (storeData.currentItem.getMediaLink().length() > 1) {
            // The media icon is shown when no player exists yet or when the shared player is not
            // playing.
            if (storeData.mediaPlayer == null)
                medialink.setVisibility(View.VISIBLE);
            else
            if (!storeData.mediaPlayer.isPlaying())
                medialink.setVisibility(View.VISIBLE);
        }
        medialink.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                String tmpMediaLink = "http://"
                        + storeData.currentItem.getMediaLink();

                Intent iMP3Player = new Intent(ItemDetail.this,
                        StreamingMp3Player.class);

                iMP3Player.putExtra("path", tmpMediaLink);
                iMP3Player.putExtra("media", "singel");
                // Starts the player inside ViewsGroup's LocalActivityManager under the id
                // "mp3player". CLEAR_TOP reuses that slot, and the returned decor view then
                // replaces this screen in the group.
                View view = ViewsGroup.group.getLocalActivityManager()
                        .startActivity("mp3player",
                                iMP3Player.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                        .getDecorView();
                ViewsGroup.group.replaceView(view);
            }
        });

        pdflink.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The progress dialog is shown before the thread starts, so pdialog is set by the
                // time the finish message reaches tHandler.
                pdialog = new ProgressDialog(ItemDetail.this);
                pdialog.setMessage(res.getString(R.string.waitText));
                pdialog.show();

                Thread pdfThread = new Thread(new Runnable() {
                    public void run() {

                        // The download blocks this worker thread. When it ends, CommServices
                        // reports "downloadfinished" to ob_itemdetails, which reaches update().
                        commServices.downloadToSDCard(
                                "http://"
                                        + storeData.currentItem.getPDFLink(),
                                "bbpitchsheet.pdf", commServices.ob_itemdetails);
                    }

                });

                pdfThread.start();

            }
        });

        itemInfo1 = (TextView) findViewById(R.id.itemdetailinfo1);
        itemInfo2 = (TextView) findViewById(R.id.itemdetailinfo2);
        itemInfo3 = (TextView) findViewById(R.id.itemdetailinfo3);

        itemInfo1.setText(storeData.currentItem.getItemInfo1());
        itemInfo2.setText(storeData.currentItem.getItemInfo2());
        itemInfo3.setText(storeData.currentItem.getItemInfo3());

        extlink = (WebView) findViewById(R.id.itemdetailexternallink);

        // The link image sits on the activity background.
        extlink.setBackgroundColor(Color.TRANSPARENT);

        // A stored link image shorter than 5 characters is replaced by the fallback image from
        // resources.
        String imglink2 = storeData.currentItem.getExternalLinkImage();
        if(imglink2.length()<5)
            imglink2=res.getString(R.string.itemExternalLinkBUPimage);

        if (!( imglink2.contains("file:/") | imglink2
                .contains("http:/") ))
            imglink2 = "http://" + imglink2;

        // An external link of 5 characters or fewer hides the view entirely.
        if (storeData.currentItem.getExternalLink().length() > 5)
            extlink.setVisibility(View.VISIBLE);
        else
            extlink.setVisibility(View.GONE);

        // The link image is wrapped in an anchor, so a tap is a navigation that the WebViewClient
        // below intercepts. Both attribute values are HTML-encoded.
        String imgvar2 = "<a href='"
                + TextUtils.htmlEncode(storeData.currentItem.getExternalLink())
                + "' target='_blank' ><img "
                + "style='max-width:145px;float:left;margin:0;' src='"
                + TextUtils.htmlEncode(imglink2) + "'/></a>";
        commServices.mlog("imgvar2", imgvar2);
        extlink.loadData("<body style='margin:0;'>" + imgvar2 + "</body>",
                "text/html", "UTF-8");
        extlink.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

            }
        });

        extlink.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Each tap is logged to the usage tracker with the target URL encoded as a query
                // parameter, before any browser is opened.
                commServices.usageTracker(res.getString(R.string.htmlserver)
                        + "extlink.html?url=" + URLEncoder.encode(url));

                // A non-empty URL opens in an external browser, and returning true stops the
                // WebView from loading it itself.
                if (url.length() > 0) {
                    // The link's stored form has no scheme; a resolved one keeps its own.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(url.contains("://") ? url : "http://" + url));
                    startActivity(browserIntent);
                    return true;
                }
                // An empty URL is left to the WebView's default handling.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(extlink, url);

            }

        });

        // Records the item view with its number and first text once the screen is built.
        commServices.usageTracker(res.getString(R.string.htmlserver)
                + "item.html?item=" + storeData.currentItem.getItemNumber()
                + "&itemtext=" + storeData.currentItem.getItemText1());
    }

    /**
     * Returns the screen width as a percentage of a 420-pixel picture width. For example, 480 /
     * 420 = 1.142… becomes 114 after truncation by intValue().
     */
    private int getScale() {
        int PIC_WIDTH = 420;
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        int width = display.getWidth(); // Get the width of the screen
        Double val = new Double(width) / new Double(PIC_WIDTH);
        val = val * 100d;
        return val.intValue();
    }

    /**
     * Only "downloadfinished" triggers work here; the list updates pass "addline" as their task,
     * so their replies are ignored. The handler message moves the UI work onto the thread that
     * built tHandler.
     */
    public void update(JSONArray json, String task) {
        if (task.equals("downloadfinished")) {
            tHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Dialog ids for showDialog, onCreateDialog and dismissDialog.
     */
    static final int DIALOG_ADD = 0;
    static final int DIALOG_REMOVE = 1;
    Dialog dialog = null;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_ADD:

                // The dialog is created on the ViewsGroup container activity rather than on this
                // embedded activity.
                dialog = new Dialog(ViewsGroup.group);

                if (listType.equals("giftlist"))
                    dialog.setTitle(res.getText(R.string.addwish));
                else if (listType.equals("shoppinglist"))
                    dialog.setTitle(res.getText(R.string.addshopping));

                dialog.setContentView(R.layout.wishadd);

                wnums = new String[50];

                // Spinner position p maps to quantity p + 1, so position 0 is "1" and position 49
                // is "50".
                for (int i = 0; i < 50; i++) {
                    wnums[i] = Integer.toString(i + 1);
                }

                final Spinner wished2 = (Spinner) dialog
                        .findViewById(R.id.wishaddwished2);

                ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_item, wnums);
                adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                wished2.setAdapter(adapter2);
                final Button wishaddOK = (Button) dialog
                        .findViewById(R.id.wishaddOK);
                final EditText text = (EditText) dialog
                        .findViewById(R.id.wishaddwished);
                Button wishaddCancel = (Button) dialog
                        .findViewById(R.id.wishaddCancel);

                wishaddCancel.setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {
                        dismissDialog(DIALOG_ADD);
                    }

                });

                wishaddOK.setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {

                        // A copy of currentItem carries the chosen quantity into the list, so
                        // currentItem itself keeps its own wished value.
                        Item tmpItem = new Item(storeData.currentItem);
                        tmpItem.setWished(Integer.parseInt(wnums[wished2
                                .getSelectedItemPosition()]));

                        if (listType.equals("giftlist")) {
                            storeData.wishList.add(tmpItem);
                            Toast.makeText(ItemDetail.this,
                                    res.getString(R.string.wishisadded),
                                    Toast.LENGTH_SHORT).show();
                        } else if (listType.equals("shoppinglist")) {
                            storeData.shoppingList.add(tmpItem);
                            Toast.makeText(ItemDetail.this,
                                    res.getString(R.string.shoppingisadded),
                                    Toast.LENGTH_SHORT).show();
                        }

                        // Navigation back happens before the server call; the URL is built from
                        // res, storeData and wnums, so it does not depend on this view.
                        ViewsGroup.group.back();

                        // The request adds one line for the user and list type, with price fixed
                        // at 0 and wished set to the chosen quantity.
                        sendurl = res.getString(R.string.server)
                                + "ompaUserListUpdate.php?action=addline"
                                + "&format=" + res.getString(R.string.format)
                                + "&userid=" + storeData.wishUserID
                                + "&listtype=" + listType
                                + "&itemnumber="
                                + storeData.currentItem.getItemNumber()
                                + "&price=0&wished="
                                + wnums[wished2.getSelectedItemPosition()];

                        // Send the list change to the server
                        commServices.callServer(sendurl, "addline",
                                commServices.ob_itemdetails);
                        // The dialog field is shared with the remove dialog, so the add dialog is
                        // dismissed by its id.
                        dismissDialog(DIALOG_ADD);
                    }

                });

                break;
            case DIALOG_REMOVE:

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(res.getString(R.string.warning));
                builder.setMessage(res.getString(R.string.wishdeletewarning));

                builder.setPositiveButton(res.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // remove takes out the currentItem entry from the list chosen by
                                // listType; an unknown listType changes neither list.
                                if (listType.equals("giftlist"))
                                    storeData.wishList
                                            .remove(storeData.currentItem);
                                else if (listType.equals("shoppinglist"))
                                    storeData.shoppingList
                                            .remove(storeData.currentItem);

                                // The wish list is refreshed right after the local removal, before
                                // going back and before the server call.
                                commServices.refreshWishList();

                                ViewsGroup.group.back();

                                // The same endpoint as the add path is used, with action
                                // deleteline and no wished parameter.
                                sendurl = res.getString(R.string.server)
                                        + "ompaUserListUpdate.php?action=deleteline"
                                        + "&format=" + res.getString(R.string.format)
                                        + "&userid=" + storeData.wishUserID
                                        + "&listtype=" + listType + "&itemnumber="
                                        + storeData.currentItem.getItemNumber()
                                        + "&price=0";

                                // Send the list change to the server
                                commServices.callServer(sendurl, "addline",
                                        commServices.ob_itemdetails);

                                // This dialog parameter is the clicked dialog interface, which
                                // hides the activity's dialog field.
                                dialog.dismiss();
                            }
                        });
                builder.setNegativeButton(res.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                // dialog now holds this alert, so the shared field always refers to whichever
                // dialog was built last.
                dialog = builder.create();

                break;
            default:
                // Unknown ids return null, which tells the framework no dialog exists for that id.
                dialog = null;
        }
        return dialog;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Only a tracked, uncancelled Back release is consumed. It clears fromPDF and goes back
        // inside the ViewsGroup; every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking()
                && !event.isCanceled()) {
            storeData.fromPDF = false;
            ViewsGroup.group.back();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

}
