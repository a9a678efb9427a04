/*
 * Builds and runs one ad inside a RelativeLayout from an Ad object, scaling every image by the
 * screen width divided by a 320-pixel design width. init picks one of two paths. A SITS ad gets a
 * full-screen image that fades in, waits and fades out. Any other ad gets a portrait banner.
 * Tapping the banner either slides an expand overlay up over the activity's content view, or
 * resolves the click URL on a worker thread and opens it in a browser. The scale ratio and the
 * view heights are shared fields: the creation methods set them, and the close animation reads
 * them later. Impression and action beacons go out on their own threads.
 */
package jp.co.weltalin.android.maps.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * AdViewを配置するレイアウト。<br>
 * 広告の描画を行う。<br>
 */
public class AdContainer extends RelativeLayout {
    /** 広告情報 */
    private Ad ad;
    
    /** Portraitのビュー */
    private ImageView portraitView;
    /** Expandのビュー */
    private ImageView expandView;
    /** インジケーター */
    private ProgressBar activityIndicator;
    /** 閉じるボタンのビュー */
    private ImageView closebuttonView;
    /** 間隙表示用ビュー */
    private FrameLayout spaceLayout;
    /** マルチリンクのレイアウト */
    private AbsoluteLayout multiLinkLayout;
    /** マルチリンク(coords1)のレイアウト */
    private FrameLayout coords1Layout;
    /** マルチリンク(coords2)のレイアウト */
    private FrameLayout coords2Layout;
    /** マルチリンク(coords3)のレイアウト */
    private FrameLayout coords3Layout;
    /** マルチリンク(coords4)のレイアウト */
    private FrameLayout coords4Layout;
    /** マルチリンク(coords5)のレイアウト */
    private FrameLayout coords5Layout;
    /** 広告Portrait画像の画面幅クライアントスケールでの割合 */
    private double adPortraitRatio;
    /** 広告Portrait画像高さ（端末サイズ） */
    private double portraitViewHeight;
    /** 広告Expand画像の高さ（端末サイズ） */
    private double expandViewHeight;
    /** 広告閉じるボタン画像の高さ（端末サイズ） */
    private double closebuttonViewHeight;
    /** 広告間隙表示用ビューの高さ（端末サイズ）*/
    private double spaceLayoutHeight;
    /** ContentRootの高さ*/
    private int contentRootHeight;
    /** SITS画像表示時のみに表示内容を表すビュー */
    private RelativeLayout sitsRootLayout;
    /** 広告Expand表示用の拡張レイアウト */
    private RelativeLayout expandLayout;
    /** Expand画像表示用のコンテント領域 */
    private ViewGroup contentRoot;
    /** Expand画像表示用のアプリコンターネンツ領域 */
    private ViewGroup contentRootApp;
    
    /** 間隙表示用色定数 */
    private static final int SPACE_COLOR = 0xFF333333;
    /** 幅の定数（pixels） */
    private static final int MAX_WIDTH = 320;
    /** 広告Portrait画像の幅の定数（pixels） */
    private static final int PORTRAIT_WIDTH = 320;
    /** 広告Portrait画像のPRマークのみの幅の定数（pixels） */
    private static final int PR_WIDTH = 20;
    /** 広告Expand画像の高さ定数（pixels） */
    private static final int EXPAND_HEIGHT = 376;
    /** 閉じるボタンの高さ定数（pixels） */
    private static final int CLOSE_HEIGHT = 80;
    /** 画面サイズ保持MAP */
    private HashMap<String, Float> displayinfoMap;
    /** 起動時アニメーションの時間（ミリ秒） */
    private static final int EXPAND_ANIMATION_TIME = 500;
    /** SITS画像のフェードアニメーションの時間（ミリ秒） */
    private static final int FADE_ANIMATION_TIME = 500;
    /** タイムアウト値（ミリ秒） */
    private static final int CLICK_REQUEST_TIMEOUT = 5000;

    /**
     * コンストラクタ
     * @param adobj 広告情報
     * @param context アプリケーションコンテキスト
     */
    public AdContainer(Ad adobj, Context context) {
        // The context must be an Activity on the SITS and expand paths, because those cast it or
        // reach into its window and root view.
        super(context);
        init(adobj, null, 0);
    }

    /**
     * コンストラクタ
     * @param adobj 広告情報
     * @param context アプリケーションコンテキスト
     * @param attrs 属性
     */
    public AdContainer(Ad adobj, Context context, AttributeSet attrs) {
        this(adobj, context, attrs, 0);
    }

    /**
     * コンストラクタ
     * @param adobj 広告情報
     * @param context アプリケーションコンテキスト
     * @param attrs 属性
     * @param defStyle スタイル
     */
    public AdContainer(Ad adobj, Context context, AttributeSet attrs, int defStyle) {
        // Both constructors that take attributes end here and hand the same Ad to init.
        super(context, attrs, defStyle);
        init(adobj, attrs, defStyle);
    }

    /**
     * Does nothing for a null ad, so the container stays empty and not clickable. Otherwise it
     * computes the scale ratio first, because every later height and coordinate is multiplied by
     * adPortraitRatio.
     */
    private void init(Ad adobj, AttributeSet attrs, int defStyle) { 
        final Context context = getContext();
        ad = adobj;
        
        if (ad == null) {
            return;
        }
        this.setFocusable(true);
        this.setClickable(true);

        displayinfoMap = AdManager.getDisplayInfo(context);
        // The map value is a Float and PORTRAIT_WIDTH an int, so the division is floating point: a
        // 480-pixel-wide screen gives 1.5 and a 720-pixel one gives 2.25.
        double adratioOrg
          = displayinfoMap.get("widthPixels") / PORTRAIT_WIDTH;
        // Rounds the ratio half-up to two decimals, so a 540-pixel width gives 1.6875, which
        // becomes 1.69.
        BigDecimal origin = new BigDecimal(adratioOrg);
        BigDecimal result = origin.setScale(2, BigDecimal.ROUND_HALF_UP);
        adPortraitRatio = result.doubleValue();
        
        AdUtil.logCreate(Log.DEBUG,
                "adPortraitRatio = " + adPortraitRatio);

        // SITS is used only when a portrait bitmap is present. A SITS ad without one falls through
        // to the normal path, which has no portrait view to tap and fails. Any other ad without one
        // leaves the container empty.
        if ("SITS".equals(ad.getPosition()) && ad.getPortrait() != null) {
            // SITSの場合
            createSitsView();
        } else if (ad.getPortrait() != null || "SITS".equals(ad.getPosition())) {
            // The portrait view is built before either listener below is attached, because both
            // listeners are set on portraitView.
            if (ad.getPortrait() != null) {
                // Portrait画像がある場合のみImageviewを生成
                createPortraitView();
            }
            // With an expand image, a tap builds the overlay. Each tap runs createExpandView
            // again, and it replaces any overlay left from an earlier tap.
            if (ad.getExpand() != null) {
                // Expand画像がある場合
                // 広告タップ時のリスナーを追加
                portraitView.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        createExpandView(v);
                    }
                });
            } else {
                // A 50 by 50 spinner is centred in this container. It stays invisible until
                // ClickedHrefThread calls onNetworkActivityStart.
                activityIndicator = new ProgressBar(context);
                activityIndicator.setIndeterminate(true);
                LayoutParams activityIndicatorParams
                    = new LayoutParams(50, 50);
                // For these verb-only RelativeLayout rules, any non-zero value turns the rule on.
                activityIndicatorParams.addRule(CENTER_HORIZONTAL, 1);
                activityIndicatorParams.addRule(CENTER_VERTICAL, 1);
                activityIndicator.setLayoutParams(activityIndicatorParams);
                activityIndicator.setVisibility(INVISIBLE);
                activityIndicator.setId(AdConst.LOADING_BAR_ID);
                this.addView(activityIndicator);
                // Expand画像がない場合
                // 広告タップ時のリスナーを追加
                portraitView.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // The URL is resolved on a new thread because it opens an HTTP connection,
                        // which Android does not allow on the UI thread. Only the first href is
                        // used.
                        Thread thread
                          = new Thread(new ClickedHrefThread(ad.getHref()[0]));
                        thread.start();
                    }
                });
            }
        }
    }

    /**
     * SITS用のViewを生成する
     */
    private void createSitsView() {
      // Covers the whole container with a dark background and the fitted SITS image, fades it in,
      // then schedules the fade-out after the ad's wait time. The cast below requires an Activity
      // context.
      final Context context = getContext();
      // SITSバイナリの取得
      Bitmap portrait = ad.getPortrait();

      // SITS画像用のimageViewの生成
      final ImageView sitsView = new ImageView(context);
      sitsView.setImageBitmap(portrait);
      sitsView.setAdjustViewBounds(true);

      // SITS背景の生成
      final Activity activity = (Activity) context;
      // Fills its parent, so the dark SPACE_COLOR backdrop shows around the image wherever
      // FIT_CENTER leaves space.
      sitsRootLayout = new RelativeLayout(context);
      LayoutParams sitsRootLayoutParams
        = new LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                           FrameLayout.LayoutParams.FILL_PARENT);
      sitsRootLayout.setLayoutParams(sitsRootLayoutParams);
      sitsRootLayout.setBackgroundColor(SPACE_COLOR);
      sitsRootLayout.setId(AdConst.SITSLAYOUT_ID);
      sitsView.setScaleType(ImageView.ScaleType.FIT_CENTER);

      // フェードイン
      AlphaAnimation startAnim = new AlphaAnimation(0.0F , 1.0F);
      // When the fade-in starts, the window flag change goes through AdUtil.addUiHandler. An
      // exception there is logged, not thrown.
      startAnim.setDuration(FADE_ANIMATION_TIME);
      startAnim.setAnimationListener(new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {
          final Runnable runnable = new Runnable() {
            public void run() {
              try {
                activity.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
              } catch (Exception e) {
                AdUtil.logCreate(Log.ERROR,
                    "Unhandled exception Ad　start Animation into AdView.", e);
              }
            }
          };
          AdUtil.addUiHandler(runnable);
        }

        // waitsec holds seconds as text, for example "2.5", which becomes 2500 ms before the
        // fade-out Runnable starts.
        public void onAnimationEnd(Animation animation) {
          final Runnable runnable = createSitsEndRun(sitsView);
          // SITS画像情報からwaitsecをミリ秒にして取出し、そのwaitsec経った後に
          // SITSのフェードアウトアニメーションを行う。
          long waitsec =
              (long) (Float.parseFloat(ad.getWaitsec()) * 1000);
          AdUtil.addUiHandler(runnable, waitsec);
        }

          public void onAnimationRepeat(Animation animation) {
          }
      });

      // The animation is set before the view is attached, so it plays once the view is first
      // drawn.
      sitsView.startAnimation(startAnim);
      sitsView.setLayoutParams(sitsRootLayoutParams);
      sitsView.setVisibility(VISIBLE);
      sitsView.setId(AdConst.SITS_ID);
      sitsRootLayout.addView(sitsView);
      this.addView(sitsRootLayout);
      // The impression beacon is sent once, when the SITS view is built, not when it finishes
      // showing.
      requestBeaconThread(ad.getAdcsc());
    }

    /**
     * 通常のPortrait画像用のimageviewを生成する
     */
    private void createPortraitView() {
      // Shows the portrait image at full width and at its own height times the scale ratio, and
      // sends the impression beacon.
      Context context = getContext();
      Bitmap portrait = ad.getPortrait();
      Bitmap portrait_pr = null;
      portraitView = null;

      // With the PR flag set, the portrait and the PR mark are drawn onto a new 320-wide ARGB
      // bitmap. The mark sits at x = 320 - 20 = 300, the top-right 20 pixels.
      if (ad.getPr()) {
        // PRマークを取出す
        Bitmap pr = BitmapFactory.decodeResource(getResources(),
            getResources().
            getIdentifier("yjadpr", "drawable", context.getPackageName()));

        portrait_pr = Bitmap.createBitmap(PORTRAIT_WIDTH,
            ad.getPortraitHeight(), Bitmap.Config.ARGB_8888);
        Canvas offScreen = new Canvas(portrait_pr);
        offScreen.drawBitmap(portrait, 0, 0, null);
        offScreen.drawBitmap(pr, PORTRAIT_WIDTH - PR_WIDTH, 0, null);
      }

      // Portrait画像用のimageViewの生成
      portraitView = new ImageView(context);
      // For example, a 50-pixel-high portrait at ratio 1.5 gives 75 pixels. The close animation
      // later reads this field.
      portraitViewHeight
        = ad.getPortraitHeight() * adPortraitRatio;
      LayoutParams portraitViewParams
        = new LayoutParams(
          FrameLayout.LayoutParams.FILL_PARENT,
          (int) portraitViewHeight);

      // Shows the composited bitmap only when the PR flag is set. Otherwise it shows the raw
      // portrait.
      portraitView.setImageBitmap(ad.getPr() ? portrait_pr : portrait);
      portraitView.setAdjustViewBounds(true);

      portraitView.setLayoutParams(portraitViewParams);
      portraitView.setVisibility(VISIBLE);
      portraitView.setId(AdConst.PORTRAIT_ID);
      this.addView(portraitView);

      // IMPトラッキングURLの実行
      requestBeaconThread(ad.getAdcsc());
    }

    /**
     * Expand用のViewを生成する
     */
    private void createExpandView(View view) {
        // Puts a RelativeLayout stack over the app content: an optional dark spacer, the expand
        // image, optional tap areas, a close button and a spinner. It slides the stack up from the
        // bottom and hides the app layout underneath until close is tapped.
        final Context context = getContext();
        // The first child of the window's root view is searched for the content frame. Views are
        // added to and removed from that frame.
        ViewGroup root = (ViewGroup) getRootView();
        ViewGroup rootView = (ViewGroup) root.getChildAt(0);
        
        // Expand画像表示用のレイアウトが既に生成されていた場合
        // 一旦表示を破棄する
        View expandlayout = rootView.findViewById(AdConst.EXPANDLAYOUT_ID);
        // An expand layout left from an earlier tap is taken out first, so repeated taps do not
        // stack layouts.
        contentRoot = (ViewGroup) rootView.findViewById(android.R.id.content);
        contentRoot.removeViewInLayout(expandlayout);
        final Bitmap expand = ad.getExpand();
        
        // 閉じるボタンの生成
        closebuttonView = new ImageView(context);
        // The close button is 80 pixels times the ratio, so 120 at ratio 1.5. It sits directly
        // below the expand image.
        closebuttonView.setImageResource(getResources()
            .getIdentifier("yjadclosebutton",
                "drawable", context.getPackageName()));
        closebuttonView.setAdjustViewBounds(true);
        closebuttonViewHeight
          = CLOSE_HEIGHT * adPortraitRatio;
        LayoutParams closebuttonViewParams
          = new LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            (int) closebuttonViewHeight);
        closebuttonViewParams.addRule(BELOW, AdConst.EXPAND_ID);
        closebuttonView.setLayoutParams(closebuttonViewParams);
        closebuttonView.setId(AdConst.CLOSE_ID);
        // Each overlay child starts as GONE and is made visible only after the slide-in animation
        // has been started.
        closebuttonView.setVisibility(GONE);

        //Expand用のimageViewの生成
        expandView = new ImageView(context);
        expandView.setImageBitmap(expand);
        expandView.setAdjustViewBounds(true);
        // 376 pixels times the ratio, so 564 at ratio 1.5. Only the first part of each use is
        // truncated to int for the layout params. The unrounded double stays in the field for the
        // spacer and close maths.
        expandViewHeight
          = EXPAND_HEIGHT * adPortraitRatio;
        LayoutParams expandViewParams
          = new LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT,
            (int) expandViewHeight);

        // The image is anchored under the spacer. The spacer pushes the image and button down to
        // the bottom of the content area.
        expandViewParams.addRule(BELOW, AdConst.SPACE_ID);
        expandView.setLayoutParams(expandViewParams);
        expandView.setId(AdConst.EXPAND_ID);
        expandView.setVisibility(GONE);

        // インジケーター
        activityIndicator = new ProgressBar(context);
        activityIndicator.setIndeterminate(true);
        // This spinner is 100 by 100, centred in the overlay. It replaces the field's earlier
        // banner spinner, so network activity now shows here.
        LayoutParams activityIndicatorParams = new LayoutParams(100, 100);
        activityIndicatorParams.addRule(CENTER_HORIZONTAL, 2);
        activityIndicatorParams.addRule(CENTER_VERTICAL, 2);
        activityIndicator.setLayoutParams(activityIndicatorParams);
        activityIndicator.setVisibility(INVISIBLE);
        activityIndicator.setId(AdConst.LOADING_BAR_ID);

        // マルチリンクの生成
        multiLinkLayout = null;
        // Tap areas are built only when the first coordinate string is non-empty. The layout has
        // the expand image's height and the same BELOW rule, so its absolute offsets line up with
        // the image.
        if (ad.getPortraitCoords()[0] != null
            && !"".equals(ad.getPortraitCoords()[0])) {
          multiLinkLayout = new AbsoluteLayout(context);
          LayoutParams multiLinkLayoutParams
            = new LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
					(int) expandViewHeight);

          multiLinkLayoutParams.addRule(BELOW, AdConst.SPACE_ID);
          multiLinkLayout.setLayoutParams(multiLinkLayoutParams);
          multiLinkLayout.setId(AdConst.MALTI_LINK_ID);

          // Each call adds its area to multiLinkLayout, which is why that layout is created first.
          // A null or empty slot leaves its field null.
          coords1Layout = addMultiLinkLayout(ad.getPortraitCoords()[0]);
          coords2Layout = addMultiLinkLayout(ad.getPortraitCoords()[1]);
          coords3Layout = addMultiLinkLayout(ad.getPortraitCoords()[2]);
          coords4Layout = addMultiLinkLayout(ad.getPortraitCoords()[3]);
          coords5Layout = addMultiLinkLayout(ad.getPortraitCoords()[4]);
        }

        // The first child of the content frame is the app's own layout. It is hidden while the
        // overlay is up.
        contentRootApp = (ViewGroup) contentRoot.getChildAt(0);
        // If the root's first child has no sibling, its own height is used. Otherwise the content
        // frame's height is used.
        if (rootView.getChildAt(1) == null) {
        	contentRootHeight
        		= rootView.getChildAt(0).getHeight();
        } else {
        	contentRootHeight
        		= contentRoot.getHeight();
        }
        // This is the screen height left over above the expand image and the close button. With
        // ratio 1.5 and a content height of 1200, that is 1200 - 564 - 120 = 516. The spacer is
        // built only when this is positive. Without it the expand view's BELOW SPACE_ID rule has
        // no sibling to anchor to.
        spaceLayoutHeight
          = contentRootHeight - expandViewHeight
                - closebuttonViewHeight;
        
		// A zero or negative gap, as on a short screen, builds no spacer. The spacer field then
		// keeps whatever an earlier call left in it.
		if (spaceLayoutHeight > 0) {
			spaceLayout = new FrameLayout(context);
			spaceLayout.setBackgroundColor(SPACE_COLOR);
			LayoutParams spaLayoutParams = new LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					(int) spaceLayoutHeight);
			spaceLayout.setLayoutParams(spaLayoutParams);
	        spaceLayout.setId(AdConst.SPACE_ID);
	        spaceLayout.setVisibility(GONE);
		}
        
        // 全体的なレイアウトを生成
        expandLayout = new RelativeLayout(context);
        LayoutParams expandLayoutParams
          = new LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
        expandLayout.setLayoutParams(expandLayoutParams);
        expandLayout.setId(AdConst.EXPANDLAYOUT_ID);
        // 間隙画像用のView
        if (spaceLayout != null) {
            expandLayout.addView(spaceLayout);
        }
        // Expand画像用のviewの設定
        expandLayout.addView(expandView);
        // マルチリンク用のlayoutの設定
        if (multiLinkLayout != null) {
          expandLayout.addView(multiLinkLayout);
        }
        // 閉じるボタン用のviewの設定
        expandLayout.addView(closebuttonView);
        // インジケーターの設定
        expandLayout.addView(activityIndicator);

        // The overlay goes into the content frame after the app layout, so it draws above it.
        contentRoot.addView(expandLayout);

        // Expandビュー起動用アニメーション
        TranslateAnimation opentranslate
          = new TranslateAnimation(0, 0, contentRootHeight, 0);
        opentranslate.setDuration(EXPAND_ANIMATION_TIME);
        opentranslate.setFillAfter(true);
        opentranslate.setInterpolator(new DecelerateInterpolator());
        expandLayout.startAnimation(opentranslate);

        closebuttonView.setVisibility(VISIBLE);
        expandView.setVisibility(VISIBLE);
        expandLayout.setVisibility(VISIBLE);
        if (spaceLayout != null) {
          spaceLayout.setVisibility(VISIBLE);
        }
        if (multiLinkLayout != null) {
          multiLinkLayout.setVisibility(VISIBLE);
        }
        // Hiding the app layout keeps it from showing through the transparent parts of the
        // overlay.
        contentRootApp.setVisibility(INVISIBLE);
        // IMPビーコンの実行
        requestBeaconThread(ad.getOpen());

        // Expandアクション計測情報送信
        requestBeaconThread(createExpandActionBeacon(
            ad.getExpandBeacon(), "expand"));

        // 閉じるボタンクリック時のリスナーの設定
        closebuttonView.setOnClickListener(new OnClickListener() {
          // The start offset uses the same formula as the spacer height. The end offset adds
          // expand, portrait and spacer heights, so at ratio 1.5 with 1200 pixels the slide runs
          // from 516 to 564 + 75 + 516 = 1155.
          public void onClick(View v) {
            // Expandを収束する
            double closefromY
              = contentRootHeight - expandViewHeight
                    - closebuttonViewHeight;
            double closetoY
              = (expandViewHeight + portraitViewHeight
                 + spaceLayoutHeight);
            TranslateAnimation closetranslate
              = new TranslateAnimation(0, 0, (int) closefromY, (int) closetoY);
            closetranslate.setDuration(EXPAND_ANIMATION_TIME);
            closetranslate.setFillAfter(true);
            closetranslate.setInterpolator(new DecelerateInterpolator());
            closetranslate.setAnimationListener(new Animation.AnimationListener() {
              public void onAnimationStart(Animation animation) {
                // NOP
              }
              public void onAnimationRepeat(Animation animation) {
                  // NOP
              }
              // Because of setFillAfter, the overlay stays at its end offset until these views are
              // set to GONE.
              public void onAnimationEnd(Animation animation) {
                closebuttonView.setVisibility(GONE);
                expandView.setVisibility(GONE);
                expandLayout.setVisibility(GONE);
                if (multiLinkLayout != null) {
                  multiLinkLayout.setVisibility(GONE);
                }
              }
            });
            // The spacer is hidden at once, not when the animation ends, and the app layout is
            // shown before the slide starts so it is visible behind the moving image.
            if (spaceLayout != null) {
              spaceLayout.setVisibility(GONE);
            }
            // 後ろのアプリ画面の表示
            contentRootApp.setVisibility(VISIBLE);
            expandLayout.startAnimation(closetranslate);
            // Expandアクションビーコン
            requestBeaconThread(
                createExpandActionBeacon(ad.getExpandBeacon(), "close"));
          }
        });

        // Expand画像用のリスナーの設定
        if (multiLinkLayout != null) {
          // The five hrefs pair with the five tap areas by index. addClickListener skips a null
          // area or an empty href, so unused slots do nothing.
          addClickListener(coords1Layout, ad.getHref()[0]);
          addClickListener(coords2Layout, ad.getHref()[1]);
          addClickListener(coords3Layout, ad.getHref()[2]);
          addClickListener(coords4Layout, ad.getHref()[3]);
          addClickListener(coords5Layout, ad.getHref()[4]);
        } else if (!"".equals(ad.getHref()[0])
                   && ad.getHref()[0] != null) {
            // Expand画像タップ時のリスナーを追加
            expandView.setOnClickListener(new OnClickListener() {
              public void onClick(View v) {
                Thread thread
                  = new Thread(new ClickedHrefThread(ad.getHref()[0]));
                thread.start();
              }
            });
            
          }
    }

    /**
     * SITSの画像表示が完了した後の処理を行うRunnableオブジェクトを生成する
     * @param sitsView SITSのimageView
     * @return 処理が書かれたRunnableオブジェクト
     */
    private Runnable createSitsEndRun(final ImageView sitsView) {
      // The Runnable it returns fades the SITS image out over 500 ms. When the fade-out starts, it
      // removes the SUBIMAGE_ID view. When it ends, it clears full-screen and empties the
      // SITSPARENT_ID view and takes it out of the content frame. If a lookup returns null, the
      // cast or call throws, and the catch blocks log it.
      final Activity activity = (Activity) getContext();
      Runnable runnable = new Runnable() {
        public void run() {
          // フェードアウト
          AlphaAnimation endAnim = new AlphaAnimation(1.0F, 0.0F);
          endAnim.setDuration(FADE_ANIMATION_TIME);
          endAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
              // Runnableオブジェクト作成
              final Runnable runnable = new Runnable() {
                public void run() {
                  try {
                    View subimgView
                      = activity.findViewById(AdConst.SUBIMAGE_ID);
                    ViewGroup parent = (ViewGroup) subimgView.getParent();
                    parent.removeView(subimgView);
                  } catch (Exception e) {
                    AdUtil.logCreate(Log.ERROR,
                        "Unhandled exception "
                            + "Ad　end Animation sub image delete into AdView.", e);
                  }
                }
              };
              AdUtil.addUiHandler(runnable);
            }

            public void onAnimationRepeat(Animation animation) {
            }
            
            public void onAnimationEnd(Animation animation) {
              // フルスクリーンを解除し、SITS表示用のビューを破棄する
              final Runnable runnable = new Runnable() {
                public void run() {
                  try {
                    activity.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    // This also overwrites the contentRoot field that createExpandView uses.
                    contentRoot = (ViewGroup) activity
                        .findViewById(android.R.id.content);
                    ViewGroup sitsParent
                      = (ViewGroup) activity.findViewById(AdConst.SITSPARENT_ID);
                    sitsParent.removeAllViews();
                    contentRoot.removeView(sitsParent);
                  } catch (Exception e) {
                    AdUtil.logCreate(Log.ERROR,
                            "Unhandled exception "
                                + "Ad　end into AdView.", e);
                  }
                }
              };
              AdUtil.addUiHandler(runnable);
            }
          });
          sitsView.startAnimation(endAnim);
        }
      };
      return runnable;
    }

    /**
     * ビーコンを非同期に実行するスレッド
     * @param beacon ビーコンURL
     */
    private void requestBeaconThread(final String beacon) {
      // Each beacon gets its own new thread, so the caller on the UI thread never waits for the
      // request.
      Thread beaconThread = new Thread() {
        public void run() {
          AdRequester.requestBeacon(getContext(), beacon);
        }
      };
      beaconThread.start();
    }

    /** マルチリンクのレイアウト作成 */
    private FrameLayout addMultiLinkLayout(String coords) {
      // Returns null, and adds nothing, for a null or empty coordinate string. Otherwise it places
      // an empty FrameLayout at the scaled rectangle inside multiLinkLayout, which must already
      // exist.
      FrameLayout coordsLayout = null;
      if (coords != null && !"".equals(coords)) {
        coordsLayout = new FrameLayout(getContext());
        HashMap<String, Integer> coordsMap
          = calcCoordinates(coords, adPortraitRatio);
        AbsoluteLayout.LayoutParams coordsLayoutParams
          = new AbsoluteLayout.LayoutParams(
              coordsMap.get("width").intValue(),
              coordsMap.get("height").intValue(),
              coordsMap.get("x").intValue(),
              coordsMap.get("y").intValue());
        coordsLayout.setLayoutParams(coordsLayoutParams);
        multiLinkLayout.addView(coordsLayout);
      }
      return coordsLayout;
    }

    /**
     * マルチリンクの遷移先URLを設定する
     * @param layout マルチリンクを表すレイアウト
     * @param href 遷移先URL
     */
    private void addClickListener(final FrameLayout layout, final String href) {
      // Attaches nothing unless the area exists and the href is non-empty. Each tap starts a new
      // ClickedHrefThread for that href.
      if (layout != null && href != null && !"".equals(href)) {
        layout.setOnClickListener(new OnClickListener() {
          public void onClick(View v) {
            Thread thread
              = new Thread(new ClickedHrefThread(href));
            thread.start();
          }
        });
      }
    }
    /**
     * Ad クリックで遷移先URLをブラウザで開く
     */
    private class ClickedHrefThread implements Runnable {
        /**
         * The href is the raw click URL. destinationURL ends as the address the browser opens.
         */
        private String href;
        private URL destinationURL;

        public ClickedHrefThread(String adhref) {
            this.href = adhref;
        }

        /**
         * Shows the spinner, then follows redirects to find the final URL and opens it in a
         * browser. The spinner is hidden at the end whether or not a step failed.
         */
        public void run() {
            try {
                onNetworkActivityStart();
                URL url = new URL(href);
                // This is set before connecting, so if the connection fails with an IOException,
                // the browser still opens the original href. A malformed href leaves it null, so
                // no browser is opened.
                destinationURL = url;
                // This static setter changes the default for every HttpURLConnection created
                // afterwards in the process, not just this one.
                HttpURLConnection.setFollowRedirects(true);
                HttpURLConnection redirectConnection
                    = (HttpURLConnection) url.openConnection();
                redirectConnection.setConnectTimeout(CLICK_REQUEST_TIMEOUT);
                redirectConnection.setReadTimeout(CLICK_REQUEST_TIMEOUT);
                redirectConnection.setRequestProperty(
                        "User-Agent", AdManager.getUserAgent());
                // A non-empty user ID is sent as cookie B for the click request.
                String bcookie = AdManager.getUserId();
                if (bcookie != null && !"".equals(bcookie)) {
                    redirectConnection.setRequestProperty(
                            "Cookie", "B=" + bcookie);
                    AdUtil.logCreate(Log.DEBUG,
                            "set Bcookie header");
                }

                redirectConnection.connect();
                // Reading the response code sends the request and follows the redirects. getURL
                // then returns the address that was finally reached.
                redirectConnection.getResponseCode();
                destinationURL = redirectConnection.getURL();
                redirectConnection.disconnect();
                
                AdUtil.logCreate(Log.DEBUG,
                        "Final click destination URL:  " + destinationURL);
            } catch (MalformedURLException e) {
                AdUtil.logCreate(Log.WARN,
                        "Malformed click URL.  "
                                + "Will try to follow anyway.  " + href, e);
            } catch (IOException e) {
                AdUtil.logCreate(Log.WARN,
                        "Could not determine final click destination URL.  "
                                + "Will try to follow anyway.  " + href, e);
            }
            if (destinationURL != null) {
                AdUtil.logCreate(Log.DEBUG, "Opening " + destinationURL);
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(destinationURL.toString()));
                // NEW_TASK lets the context start the browser activity in its own task.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    getContext().startActivity(i);
                } catch (Exception e) {
                    AdUtil.logCreate(Log.ERROR,
                            "Could not open browser on ad click to "
                                    + destinationURL, e);
                }
            }
            onNetworkActivityEnd();
        }
    }
    /** Expand時のアクション計測empty gifのURLを生成 */
    private String createExpandActionBeacon(String beaconUrl, String action) {

      // Appends the action and a random number to the beacon URL, so the URL is different on every
      // call, for example base + "&IVaction=close&r=0.42...". It uses "&", so the base is expected
      // to have a query string already.
      StringBuffer expandActionBeacon = new StringBuffer();

      // beaconURL
      expandActionBeacon.append(beaconUrl);
      expandActionBeacon.append("&IVaction=" + action);  // 広告操作
      expandActionBeacon.append("&r=" + Math.random()); // 乱数

      AdUtil.logCreate(Log.DEBUG,
          "Expand Action Beacon URL ："
              + expandActionBeacon.toString());

      return expandActionBeacon.toString();
    }

    /**
     * 画像の座標を実際の端末サイズの画像用に修正する。
     * @param coords 広告画像の座標
     * @param ratio 画面幅と標準サイズの幅の比率
     */
    private HashMap<String, Integer> calcCoordinates(String coords,
                                                     Double ratio) {
      // The string holds x1,y1,x2,y2 in design pixels. At ratio 1.5, "10,20,110,70" gives width
      // 150, height 75, x 15, y 30. Casts truncate, so 33 × 1.5 = 49.5 becomes 49. Fewer than four
      // fields or a non-integer field throws, and the exception is passed up.
      String[] coord = coords.split(",", 0);
      double width
        = (Integer.parseInt(coord[2]) - Integer.parseInt(coord[0])) * ratio;
      double height
        = (Integer.parseInt(coord[3]) - Integer.parseInt(coord[1])) * ratio;
      double x
        = Integer.parseInt(coord[0]) * ratio;
      double y
        = Integer.parseInt(coord[1]) * ratio;

      HashMap<String, Integer> coordmap = new HashMap<String, Integer>();
      coordmap.put("width", (int) width);
      coordmap.put("height", (int) height);
      coordmap.put("x", (int) x);
      coordmap.put("y", (int) y);

      AdUtil.logCreate(Log.DEBUG,
          "Coordinates : width = " + coordmap.get("width"));
      AdUtil.logCreate(Log.DEBUG,
          "Coordinates : height = " + coordmap.get("height"));
      AdUtil.logCreate(Log.DEBUG,
          "Coordinates : x = " + coordmap.get("x"));
      AdUtil.logCreate(Log.DEBUG,
          "Coordinates : y = " + coordmap.get("y"));

      return coordmap;
    }

    public void onNetworkActivityEnd() {
	    // This is called from ClickedHrefThread's worker thread, so the view change is posted to
	    // this view's queue.
	    post(new Runnable() {
	   	  public void run() {
	          // The spinner field is null when neither the banner path without an expand image nor
	          // the expand overlay has built it.
	          if (activityIndicator != null) activityIndicator.setVisibility(View.INVISIBLE);
	      }
	    });
	}

	/**
	 * Also posted to this view's queue, because it is called from the click worker thread. The
	 * Runnable shows the spinner only if one exists.
	 */
	public void onNetworkActivityStart() {
		post(new Runnable() {
	    	public void run() {
	    		if (activityIndicator != null) activityIndicator.setVisibility(View.VISIBLE);
	    	}
	    });
	}
}
