/*
 * Builds a menu cube as a FrameLayout of stacked child views (images, text labels and icons) and
 * can render it to a Bitmap. Content comes either from a string-keyed info map (setupFromInfo) or
 * from a profile-setup image name (setupFromProfile). Both setup methods resolve images through
 * setupImageView, which tries an app drawable, then an expansion asset, then a file on disk or the
 * cached copy of a URL. Each setup records a pixel size in m_Width and m_Height, and renderImage
 * uses that size when the view is unmeasured, so a setup call must come first. Later children draw
 * on top of earlier ones, so the order of addView calls sets the stacking.
 */
package uk.co.quarator.cbbcgocbbc.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.SingleLineTransformationMethod;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import uk.co.quarator.cbbcgocbbc.CBBCApplication;
import uk.co.quarator.cbbcgocbbc.R;
import uk.co.quarator.cbbcgocbbc.helpers.ImageHelper;

public class CubeView extends FrameLayout {

    /**
     * These are keys for the info map. setupFromInfo reads eight of them: text colour, thumbnail,
     * background, category, main side ID, brand title, title and is-new.
     */
    public static final String k_CubeTimeStampKey = "CubeTimeStamp";
    public static final String k_CubeVoiceAssistTextKey = "CubeVoiceAssistText";
    public static final String k_CubeCategoryKey = "CubeCategory";
    public static final String k_CubeMainSideIDKey = "CubeMainSideID";
    public static final String k_CubeTitleKey = "CubeTitle";
    public static final String k_CubeBrandTitleKey = "CubeBrandTitle";
    public static final String k_CubeDescriptionKey = "CubeDescription";
    public static final String k_CubeThumbnailImageNameKey = "CubeThumbnailImageName";
    public static final String k_CubeBGImageNameKey = "CubeBGImageName";
    public static final String k_CubeLinkKey = "CubeLink";
    public static final String k_CubeBrandKey = "CubeBrand";
    public static final String k_CubeSortString = "CubeSortString";
    public static final String k_CubeShowInHomeKey = "CubeShowInHome";
    public static final String k_CubeNewable = "CubeNewable";
    public static final String k_CubeIsNew = "CubeIsNew";
    public static final String k_CubeWebGameResourceURL = "CubeWebGameResourceURL";
    public static final String k_CubeWebGameResourceID = "CubeWebGameResourceID";
    public static final String k_CubeWebGameName = "CubeWebGameName";
    public static final String k_CubeWebGameIsAccessible = "CubeWebGameIsAccessible";
    public static final String k_CubeWebGameResourcePath = "CubeWebGameResourcePath";
    public static final String k_CubeUseWebView = "CubeUseWebView";
    public static final String k_CubeTextColourKey = "CubeTextColour";

    /**
     * Holds the thumbnail name from the last setupFromInfo that had the thumbnail key; it stays
     * null otherwise and is returned unchanged by getThumbnailUrl.
     */
    private String mThumbImageName;
    /**
     * Pixel size chosen by the last setup call; renderImage truncates these to ints and uses them
     * as exact measure specs.
     */
    private float m_Width, m_Height;
    /**
     * setupFromInfo sets this to false once a regular thumbnail view has been added.
     */
    private boolean isLoading = true;

    /**
     * The constructors only delegate to FrameLayout; the cube has no children until a setup method
     * runs.
     */
    public CubeView(Context context) {
        super(context);
    }

    public CubeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CubeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Removes every ".png" and ".jpg" occurrence and then looks the rest up as a drawable name in
     * the app package, so "cube_avatar.png" finds R.drawable.cube_avatar if it exists.
     * getIdentifier returns 0 when there is no match, and a null name throws on replace.
     */
    int getResourceID(String imageName) {
        imageName = imageName.replace(".png", "");
        imageName = imageName.replace(".jpg", "");

        String packageName = getContext().getPackageName();
        int id = getContext().getResources().getIdentifier(imageName, "drawable", packageName);
        return id;
    }

    Drawable getAsset(String imageName) {
        // An empty name yields null; the fallback drawable is fetched but not returned
        Drawable drawable = null;

        try {
            if (imageName == null || imageName.trim().length() == 0) {
                getContext().getResources().getDrawable(R.drawable.fallback_cube);

            } else {
                // The stream comes from the app's expansion asset source and is closed only when
                // it is non-null; any exception is caught, so the caller sees null and moves on to
                // its next lookup.
                InputStream istr;
                istr = CBBCApplication.getExpansionAssetInputStream(imageName);
                drawable = Drawable.createFromStream(istr, null);
                if (istr != null)
                    istr.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return drawable;
    }

    /**
     * Tries three sources in order: a bundled drawable, an expansion asset for non-URL names, and
     * a file (an http name is mapped into the cache). Returns true when one of them sets an image
     * and false only when the file is missing or cannot be decoded, in which case the view is left
     * unchanged.
     */
    boolean setupImageView(ImageView backgroundImage, String imageName) {

        boolean result = true;
        int resourceID = getResourceID(imageName);

        if (resourceID != 0) {
            backgroundImage.setImageResource(resourceID);

        } else {

            // An asset hit returns true at once and skips the file lookup; an asset miss falls
            // through and the name is treated as a plain file path.
            if (imageName.startsWith("http") == false) {
                Drawable asset = getAsset(imageName);
                if (asset != null) {
                    backgroundImage.setImageDrawable(asset);
                    return result;
                }
            }

            if (imageName.startsWith("http")) {
                File expectedImageLoc = ImageHelper.getFileForItemURL(imageName);
                imageName = expectedImageLoc.getAbsolutePath();
            }

            Bitmap bitmap = null;
            File testFile = new File(imageName);
            // The exists check avoids decoding a missing path, and decodeFile gives null for an
            // undecodable file; both cases make the result false.
            if (testFile.exists()) {
                bitmap = BitmapFactory.decodeFile(imageName);
            }

            if (bitmap != null) {
                backgroundImage.setImageBitmap(bitmap);

            } else {
                result = false;
            }
        }

        return result;

    }

    /**
     * Adds the thumbnail, then the background, then a bottom-aligned label container, then the
     * profile edit icon and the "new" badge, and finally fixes the size. The size is a square of
     * initialWidth unless no thumbnail or label cleared the flag below, in which case the
     * background's intrinsic size is used.
     */
    public void setupFromInfo(Map<String, String> info, float initialWidth) {

        // A transparent background lets the cube show only its child images.
        setBackgroundColor(Color.TRANSPARENT);

        // By default assume the cube will be sqaure the size of initialWidth
        float width = initialWidth;
        float height = initialWidth;

        // If only a background image is shown, the cube takes the background image's size
        boolean useBGImageSizeIfItFails = true;
        // These stay 0 until a background drawable is read. Label margins are derived from them,
        // so a cube with no background gets zero side margins.
        int bgWidth = 0;
        int bgHeight = 0;

        // With no info map, the offline image's intrinsic size becomes the cube size, because the
        // flag stays true; a 300x200 drawable gives a 300x200 cube.
        if (info == null) {
            // No info: show the offline image
            ImageView backgroundImage = new ImageView(getContext());
            backgroundImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            backgroundImage.setImageResource(R.drawable.cube_offline);
            backgroundImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            bgWidth = backgroundImage.getDrawable().getIntrinsicWidth();
            bgHeight = backgroundImage.getDrawable().getIntrinsicHeight();
            addView(backgroundImage);

        } else {
            boolean isProfile = false;

            // Default text color
            int textColor = Color.WHITE;
            if (info.containsKey(k_CubeTextColourKey)) {
                // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
                // IllegalArgumentException on others; nothing here catches it.
                textColor = Color.parseColor(info.get(k_CubeTextColourKey));
            }

            // The thumbnail is the image
            if (info.containsKey(k_CubeThumbnailImageNameKey)) {
                mThumbImageName = info.get(k_CubeThumbnailImageNameKey);

                // The sentinel name "userprofilepic" switches to the active profile's picture.
                // Later steps then shrink the label area and add the profile name and an edit
                // icon.
                if (mThumbImageName.equals("userprofilepic") == true) {
                    isProfile = true;

                    // This is a user profile, show the active profile's picture
                    int currentProfileIndex = MenuNativeInterface.getActiveProfile();
                    Bitmap profilePic = CBBCApplication.getSharedApp().getUserProfilePicture(currentProfileIndex);

                    ImageView thumbnailImage = new ImageView(getContext());
                    thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    thumbnailImage.setImageBitmap(profilePic);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    thumbnailImage.setLayoutParams(params);
                    addView(thumbnailImage);

                } else {
                    // A regular thumbnail image
                    ImageView thumbnailImage = new ImageView(getContext());

                    // FIT_START scales the image to fit and anchors it at the top-left.
                    thumbnailImage.setScaleType(ImageView.ScaleType.FIT_START);
                    if (setupImageView(thumbnailImage, mThumbImageName) == false) {

                        // The image has failed to load, keep the loading flag set
                        if (isLoading()) {
                            isLoading = true;

                            Log.d("CubeView", "CubeView image does not exist");
                            // bgWidth is still 0 at this point, because the background is read
                            // later, so this branch stores the square size. The early return then
                            // skips the background, labels and final sizing.
                            if (useBGImageSizeIfItFails && bgWidth > 0) {
                                m_Width = bgWidth;
                                m_Height = bgHeight;

                            } else {
                                // Use the square size
                                m_Width = initialWidth;
                                m_Height = initialWidth;
                            }

                            // Nothing more we can do because the cube has failed to load
                            return;
                        } else {
                            // No more retries we'll accept a backup
                            String baseUrl = CBBCApplication.getSharedApp().getConfigUrl("brand-images-base-path");
                            // The fallback brand cube URL is the base path plus
                            // "fall-back/cube-960-640.jpg" with no separator added, so a base of
                            // "base/" gives "base/fall-back/cube-960-640.jpg".
                            String fallBackPath = ImageHelper.GetCubeImageURLForBrand("fall-back", baseUrl);

                            Bitmap bitmap = null;
                            // A cached copy of the fallback image is used if it exists and
                            // decodes; otherwise the bundled fallback_cube drawable is shown.
                            File testFile = ImageHelper.getFileForItemURL(fallBackPath);
                            if (testFile.exists()) {
                                bitmap = BitmapFactory.decodeFile(testFile.getAbsolutePath());
                            }

                            if (bitmap != null) {
                                thumbnailImage.setImageBitmap(bitmap);
                            } else {
                                thumbnailImage.setImageResource(R.drawable.fallback_cube);
                            }
                        }
                    }

                    // The thumbnail fills the cube whether it loaded normally or from a fallback.
                    // Clearing the flag keeps the square size even if a background image follows.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    thumbnailImage.setLayoutParams(params);
                    addView(thumbnailImage);

                    // The main image is the correct size no need to use bounds of background
                    useBGImageSizeIfItFails = false;

                    // Set flag to show the image marked as loaded
                    isLoading = false;
                }
            }

            // The bg
            if (info.containsKey(k_CubeBGImageNameKey)) {
                // The background is added after the thumbnail, so it draws over it. The result of
                // setupImageView is ignored, so a failed background is an empty view and leaves
                // bgWidth at 0.
                ImageView backgroundImage = new ImageView(getContext());

                backgroundImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                setupImageView(backgroundImage, info.get(k_CubeBGImageNameKey));
                backgroundImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                addView(backgroundImage);
                if (backgroundImage.getDrawable() != null) {
                    bgWidth = backgroundImage.getDrawable().getIntrinsicWidth();
                    bgHeight = backgroundImage.getDrawable().getIntrinsicHeight();
                }
            }

            boolean isABrandSide = false;
            // The category key must be present; a missing key makes get return null, and calling
            // equals on it throws NullPointerException.
            if (info.get(k_CubeCategoryKey).equals("brand")) {
                isABrandSide = true;
            }

            boolean isNotMainSide = false;
            // Any value under the main side ID key, including an empty string, marks this as a
            // secondary side.
            if (info.get(k_CubeMainSideIDKey) != null) {
                isNotMainSide = true;
            }

            float heightPool = 0.0f;

            // Container for a number of text labels
            LinearLayout container = new LinearLayout(getContext());
            container.setOrientation(LinearLayout.VERTICAL);

            // The label area is 33% of the width, 20% for a profile cube, and the full width on a
            // secondary side, which overrides the profile value. At a width of 300 these give 99,
            // 60 and 300 pixels.
            FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (width * 0.33f));
            if(isProfile == true) {
                containerParams.height = (int) (width * 0.20f);
            }

            if (isNotMainSide) {
                containerParams.height = (int) width;
            }

            containerParams.gravity = Gravity.BOTTOM;
            container.setLayoutParams(containerParams);
            addView(container);

            // The title can be replaced with the brand name if this is a brand
            if ((isABrandSide || isNotMainSide) && info.containsKey(k_CubeBrandTitleKey)) {
                TextView titleText = new TextView(getContext());
                titleText.setTextColor(textColor);
                titleText.setMaxLines(2);
                titleText.setEllipsize(TextUtils.TruncateAt.END);
                // The text size is 10% of the cube width in raw pixels, so a width of 300 gives
                // 30px text.
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.100f);

                // Set the text of the title
                if (isNotMainSide) {
                    SpannableString boldString = new SpannableString(info.get(k_CubeBrandTitleKey));
                    boldString.setSpan(new StyleSpan(Typeface.BOLD), 0, boldString.length(), 0);
                    titleText.setText(boldString);

                } else {
                    titleText.setText(info.get(k_CubeBrandTitleKey));
                }

                // Center the text
                titleText.setGravity(Gravity.CENTER);

                // Pad the ends and inherit other params
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
                // Each side margin is 7.5% of the background width, so a 960-pixel background
                // gives 72px margins.
                textParams.leftMargin = (int) (bgWidth * 0.075f);
                textParams.rightMargin = (int) (bgWidth * 0.075f);
                // Labels get zero height and a weight of 0.5, and heightPool sums those weights
                // for the container's weightSum.
                textParams.weight = 0.5f;

                heightPool += textParams.weight;

                titleText.setLayoutParams(textParams);
                container.addView(titleText);

                // Once a label is shown, the cube keeps its square size rather than the background
                // size.
                useBGImageSizeIfItFails = false;
            }

            // The title
            if (info.containsKey(k_CubeTitleKey)) {
                TextView titleText = new TextView(getContext());
                titleText.setTextColor(textColor);
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.100f);
                titleText.setMaxLines(2);
                titleText.setEllipsize(TextUtils.TruncateAt.END);
                titleText.setGravity(Gravity.CENTER);
                titleText.setText(info.get(k_CubeTitleKey));

                // Pad the ends and inherit other params
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
                textParams.leftMargin = (int) (bgWidth * 0.075f);
                textParams.rightMargin = (int) (bgWidth * 0.075f);
                textParams.weight = 0.5f;

                heightPool += textParams.weight;

                titleText.setLayoutParams(textParams);
                container.addView(titleText);

                useBGImageSizeIfItFails = false;
            }

            // For profile construct!
            if (isProfile == true) {
                // Fetch the profile name
                int currentProfileIndex = MenuNativeInterface.getActiveProfile();
                // An empty string is used when the active profile has no saved "Name".
                String prefName = MenuNativeInterface.loadSavedValue(currentProfileIndex, "Name", "");

                // The title
                TextView titleText = new TextView(getContext());
                titleText.setTextColor(textColor);
                titleText.setEllipsize(TextUtils.TruncateAt.END);
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.100f);
                titleText.setText(prefName);
                titleText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                // The name is kept to one line, and a long name ends in an ellipsis.
                titleText.setSingleLine();

                // Pad the ends and inherit other params
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
                textParams.leftMargin = (int) (bgWidth * 0.075f);
                textParams.rightMargin = (int) (bgWidth * 0.075f);
                textParams.weight = 0.5f;

                heightPool += textParams.weight;

                titleText.setLayoutParams(textParams);

                container.addView(titleText);

                // An edit icon onto the bottom right
                ImageView editIcon = new ImageView(getContext());
                editIcon.setImageResource(R.drawable.icon_edit);
                // The edit icon wraps its content and sits at the bottom-right of the whole cube,
                // outside the label container.
                FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                iconParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                editIcon.setLayoutParams(iconParams);

                addView(editIcon);

                useBGImageSizeIfItFails = false;
            }

            // The badge is stretched with FIT_XY over the whole cube and added after the other
            // children, so it draws on top of them.
            if (info.containsKey(k_CubeIsNew)) {
                ImageView newIcon = new ImageView(getContext());
                newIcon.setImageResource(R.drawable.new_icon);
                FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                newIcon.setLayoutParams(iconParams);
                newIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                addView(newIcon);
            }

            // Setting weightSum to the sum of the label weights makes the labels fill the
            // container: one label (0.5 of 0.5) takes all of it, and two labels take half each.
            if (heightPool > 0) {
                container.setWeightSum(heightPool);
            }
        }

        // If the flag is still set try using the background dimensions
        if ((useBGImageSizeIfItFails == true) && (bgWidth > 0)) {
            // This applies only when no thumbnail or label cleared the flag and a background or
            // offline image reported a positive width.
            width = bgWidth;
            height = bgHeight;
        }

        // Save the width to query for sizing
        m_Width = width;
        m_Height = height;
    }

    /**
     * imageName names the drawable for a setup step. nameEditorSize holds the name bar's width and
     * height as fractions of the cube size, and nameEditorYRatio is the bar's top offset as a
     * fraction of the height. The cube size comes from the background drawable.
     */
    public void setupFromProfile(int profileId, float[] nameEditorSize, float nameEditorYRatio, String imageName) {

        // If there is a user profile pic then don't show the dots behind it
        String backgroundImage = imageName;

        // The picture is decoded only to test that it exists and is recycled at once; the photo
        // view further down loads it again.
        if (imageName.equals("setupcube_5_addphoto")) {
            // Load the profile picture
            Bitmap profilePic = CBBCApplication.getSharedApp().getUserProfilePicture(profileId);
            if (profilePic != null) {
                // Only needed to check that a picture exists
                profilePic.recycle();

                // There is a picture, use the background without dots
                backgroundImage = "setupcube_5_addphoto_nodots";
            }
        }
        
        // Set the backgroundcol
        setBackgroundColor(Color.rgb(144, 210, 0));

        ImageView backgroundImageView = new ImageView(getContext());
        setupImageView(backgroundImageView, backgroundImage);
        backgroundImageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        addView(backgroundImageView);

        // This needs the step image to resolve: ImageView.getDrawable returns null when no image
        // was set, and these calls would then throw.
        m_Width = backgroundImageView.getDrawable().getIntrinsicWidth();
        m_Height = backgroundImageView.getDrawable().getIntrinsicHeight();

        // Add the name if if there is one
        String playerName = null;
        // Only these four step names show the saved player name; a name that was never saved shows
        // as an empty string.
        if ((imageName.equals("setupcube_3_name")) || (imageName.equals("setupcube_4_confirmname")) || (imageName.equals("setupcube_5_addphoto")) || (imageName.equals("cube_avatar"))) {
            playerName = MenuNativeInterface.loadSavedValue(profileId, "Name", "");

            TextView titleText = new TextView(getContext());
            titleText.setSingleLine();

            titleText.setTransformationMethod(SingleLineTransformationMethod.getInstance());
            titleText.setText(playerName);

            // A confirm step with a non-empty name gets a darker green bar with white text, the
            // name step gets a white bar with black text, and other steps get transparent white
            // text. The bar is added before the text, so it sits behind it.
            if ((playerName.length() > 0) && (imageName.equals("setupcube_4_confirmname"))) {
                View editViewBG = new View(getContext());

                final int fillcol = Color.argb(255, 0x71, 0xbb, 0x03);
                editViewBG.setBackgroundColor(fillcol);

                // Position this view over the cube
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (nameEditorSize[0] * m_Width), (int) (nameEditorSize[1] * m_Height));
                params.gravity = Gravity.CENTER_HORIZONTAL;
                params.topMargin = (int) (m_Height * nameEditorYRatio);

                editViewBG.setLayoutParams(params);

                editViewBG.setPadding(0, 0, 0, 0);
                addView(editViewBG);

                titleText.setTextColor(Color.WHITE);

            } else if (imageName.equals("setupcube_3_name")) {
                View editViewBG = new View(getContext());

                editViewBG.setBackgroundColor(Color.WHITE);

                // Position this view over the cube
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (nameEditorSize[0] * m_Width), (int) (nameEditorSize[1] * m_Height));
                params.gravity = Gravity.CENTER_HORIZONTAL;
                params.topMargin = (int) (m_Height * nameEditorYRatio);

                editViewBG.setLayoutParams(params);

                editViewBG.setPadding(0, 0, 0, 0);
                addView(editViewBG);

                titleText.setTextColor(Color.BLACK);
            } else {
                titleText.setBackgroundColor(Color.TRANSPARENT);
                titleText.setTextColor(Color.WHITE);
            }

            // Position this view over the cube
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) ((nameEditorSize[1] * m_Height) * 0.8f));

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) (nameEditorSize[1] * m_Height));
            params.gravity = Gravity.CENTER_HORIZONTAL;
            // The text and its bar share this top margin, so they line up; a ratio of 0.4 on a
            // 640px cube puts both 256px from the top.
            params.topMargin = (int) (m_Height * nameEditorYRatio);

            titleText.setLayoutParams(params);
            titleText.setPadding(0, 0, 0, 0);

            // The text view wraps its content and is centred horizontally, so LEFT only aligns the
            // text within that width.
            titleText.setGravity(Gravity.LEFT);

            addView(titleText);
        }

        // If we have a profile image add it also
        if ((imageName.equals("setupcube_5_addphoto")) || (imageName.equals("cube_avatar"))) {
            // Add the profile picture in
            Bitmap profilePic = CBBCApplication.getSharedApp().getUserProfilePicture(profileId);
            if (profilePic != null) {
                ImageView profileView = new ImageView(getContext());
                profileView.setImageBitmap(profilePic);
                // The photo spans the full width and 76.5% of the cube height from the top, and is
                // cropped to fill that area. It is added last, so it draws over the earlier
                // children.
                profileView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (m_Height * 0.765f)));
                profileView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                addView(profileView);
            }
        }
    }

    /**
     * Measures only when the view has no measured height. It then lays out at the origin and draws
     * into a new ARGB_8888 bitmap that the caller owns. Bitmap.createBitmap throws on a zero width
     * or height, so m_Width and m_Height must be at least 1.
     */
    public Bitmap renderImage() {
        // Send a simple specifications to kick this off
        if (getMeasuredHeight() <= 0) {
            int measuredWidth = MeasureSpec.makeMeasureSpec((int) m_Width, MeasureSpec.EXACTLY);
            int measuredHeight = MeasureSpec.makeMeasureSpec((int) m_Height, MeasureSpec.EXACTLY);

            measure(measuredWidth, measuredHeight);
        }

        int calculatedWidth = getMeasuredWidth();
        int calculatedHeight = getMeasuredHeight();

        layout(0, 0, calculatedWidth, calculatedHeight);

        Bitmap bitmap = Bitmap.createBitmap(calculatedWidth, calculatedHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(canvas);

        return bitmap;
    }

    /**
     * Returns false regardless of the field; in setupFromInfo this sends a failed thumbnail to the
     * fallback-image branch instead of the early return.
     */
    public boolean isLoading() {
        return false;
    }

    /**
     * Returns the raw thumbnail name or URL from the info map, or null if none was given.
     */
    public String getThumbnailUrl() {
        return mThumbImageName;
    }

}
