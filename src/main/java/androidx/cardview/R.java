package androidx.cardview;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    /** <p>Background color for CardView.
     */
    public static final int cardBackgroundColor = 0x7f030062;
    /** <p>Corner radius for CardView.
     */
    public static final int cardCornerRadius = 0x7f030063;
    /** <p>Base elevation value for the CardView.
     */
    public static final int cardElevation = 0x7f030064;
    /** <p>
     * Maximum elevation value for the CardView.
     */
    public static final int cardMaxElevation = 0x7f030065;
    /** <p>
     * Prevent direct overlap of rounded corners in pre-lollipop devices.
     */
    public static final int cardPreventCornerOverlap = 0x7f030066;
    /** Whether CardView should add extra padding to content to avoid overlaps with the CardView
     * corners.
     */
    public static final int cardUseCompatPadding = 0x7f030067;
    /** Default style for CardView. */
    public static final int cardViewStyle = 0x7f030068;
    /** <p>Inner padding between the edge of the CardView and children.
     */
    public static final int contentPadding = 0x7f0300dc;
    /** <p>Bottom inner padding between the edge of the CardView and children.
     */
    public static final int contentPaddingBottom = 0x7f0300dd;
    /** <p>Left inner padding between the edge of the CardView and children.
     */
    public static final int contentPaddingLeft = 0x7f0300de;
    /** <p>Right inner padding between the edge of the CardView and children.
     */
    public static final int contentPaddingRight = 0x7f0300df;
    /** <p>Top inner padding between the edge of the CardView and children.
     */
    public static final int contentPaddingTop = 0x7f0300e0;
  }
  public static final class color {
    private color() {}

    public static final int cardview_dark_background = 0x7f05002e;
    public static final int cardview_light_background = 0x7f05002f;
    public static final int cardview_shadow_end_color = 0x7f050030;
    public static final int cardview_shadow_start_color = 0x7f050031;
  }
  public static final class dimen {
    private dimen() {}

    /** The amount of space to leave between the shadow and the card for compatibility mode */
    public static final int cardview_compat_inset_shadow = 0x7f060050;
    /** Default CardView elevation value */
    public static final int cardview_default_elevation = 0x7f060051;
    /** Default CardView and inner content radius value. */
    public static final int cardview_default_radius = 0x7f060052;
  }
  public static final class style {
    private style() {}

    public static final int Base_CardView = 0x7f110013;
    /** Default CardView style. */
    public static final int CardView = 0x7f1100cb;
    /** Default Dark CardView style. */
    public static final int CardView_Dark = 0x7f1100cc;
    /** Default Light CardView style. */
    public static final int CardView_Light = 0x7f1100cd;
  }
  public static final class styleable {
    private styleable() {}

    /** <p>This symbol is the offset where the {@link android.R.attr#minWidth}
     * attribute's value can be found in the {@link #CardView} array.
     */
    public static final int CardView_android_minWidth = 0;
    /** <p>This symbol is the offset where the {@link android.R.attr#minHeight}
     * attribute's value can be found in the {@link #CardView} array.
     */
    public static final int CardView_android_minHeight = 1;
    /** <p>This symbol is the offset where the {@link com.cyvitix.gateway_library.R.attr#cardBackgroundColor}
     * attribute's value can be found in the {@link #CardView} array.
     */
    public static final int CardView_cardBackgroundColor = 2;
    /** <p>This symbol is the offset where the {@link com.cyvitix.gateway_library.R.attr#cardCornerRadius}
     * attribute's value can be found in the {@link #CardView} array.
     */
    public static final int CardView_cardCornerRadius = 3;
    /** <p>This symbol is the offset where the {@link com.cyvitix.gateway_library.R.attr#cardElevation}
     * attribute's value can be found in the {@link #CardView} array.
     */
    public static final int CardView_cardElevation = 4;
    /** <p>This symbol is the offset where the {@link com.cyvitix.gateway_library.R.attr#cardMaxElevation}
     * attribute's value can be found in the {@link #CardView} array.
     */
    public static final int CardView_cardMaxElevation = 5;
    /** <p>This symbol is the offset where the {@link com.cyvitix.gateway_library.R.attr#cardPreventCornerOverlap}
     * attribute's value can be found in the {@link #CardView} array.
     */
    public static final int CardView_cardPreventCornerOverlap = 6;
    /** <p>This symbol is the offset where the {@link com.cyvitix.gateway_library.R.attr#cardUseCompatPadding}
     * attribute's value can be found in the {@link #CardView} array.
     */
    public static final int CardView_cardUseCompatPadding = 7;
    /** <p>This symbol is the offset where the {@link com.cyvitix.gateway_library.R.attr#contentPadding}
     * attribute's value can be found in the {@link #CardView} array.
     */
    public static final int CardView_contentPadding = 8;
    /** <p>This symbol is the offset where the {@link com.cyvitix.gateway_library.R.attr#contentPaddingBottom}
     * attribute's value can be found in the {@link #CardView} array.
     */
    public static final int CardView_contentPaddingBottom = 9;
    /** <p>This symbol is the offset where the {@link com.cyvitix.gateway_library.R.attr#contentPaddingLeft}
     * attribute's value can be found in the {@link #CardView} array.
     */
    public static final int CardView_contentPaddingLeft = 10;
    /** <p>This symbol is the offset where the {@link com.cyvitix.gateway_library.R.attr#contentPaddingRight}
     * attribute's value can be found in the {@link #CardView} array.
     */
    public static final int CardView_contentPaddingRight = 11;
    /** <p>This symbol is the offset where the {@link com.cyvitix.gateway_library.R.attr#contentPaddingTop}
     * attribute's value can be found in the {@link #CardView} array.
     */
    public static final int CardView_contentPaddingTop = 12;
    /** Attributes that can be used with a CardView.
       <p>Includes the following attributes:</p>
       <table>
       <colgroup align="left" />
       <colgroup align="left" />
       <tr><th>Attribute</th><th>Description</th></tr>
       <tr><td><code>{@link #CardView_android_minWidth android:minWidth}</code></td><td></td></tr>
       <tr><td><code>{@link #CardView_android_minHeight android:minHeight}</code></td><td></td></tr>
       <tr><td><code>{@link #CardView_cardBackgroundColor com.cyvitix.gateway_library:cardBackgroundColor}</code></td><td>Background color for CardView.</td></tr>
       <tr><td><code>{@link #CardView_cardCornerRadius com.cyvitix.gateway_library:cardCornerRadius}</code></td><td>Corner radius for CardView.</td></tr>
       <tr><td><code>{@link #CardView_cardElevation com.cyvitix.gateway_library:cardElevation}</code></td><td>Base elevation value for the CardView.</td></tr>
       <tr><td><code>{@link #CardView_cardMaxElevation com.cyvitix.gateway_library:cardMaxElevation}</code></td><td> Maximum elevation value for the CardView.</td></tr>
       <tr><td><code>{@link #CardView_cardPreventCornerOverlap com.cyvitix.gateway_library:cardPreventCornerOverlap}</code></td><td> Prevent direct overlap of rounded corners in pre-lollipop devices.</td></tr>
       <tr><td><code>{@link #CardView_cardUseCompatPadding com.cyvitix.gateway_library:cardUseCompatPadding}</code></td><td>Whether CardView should add extra padding to content to avoid overlaps with the CardView corners.</td></tr>
       <tr><td><code>{@link #CardView_contentPadding com.cyvitix.gateway_library:contentPadding}</code></td><td>Inner padding between the edge of the CardView and children.</td></tr>
       <tr><td><code>{@link #CardView_contentPaddingBottom com.cyvitix.gateway_library:contentPaddingBottom}</code></td><td>Bottom inner padding between the edge of the CardView and children.</td></tr>
       <tr><td><code>{@link #CardView_contentPaddingLeft com.cyvitix.gateway_library:contentPaddingLeft}</code></td><td>Left inner padding between the edge of the CardView and children.</td></tr>
       <tr><td><code>{@link #CardView_contentPaddingRight com.cyvitix.gateway_library:contentPaddingRight}</code></td><td>Right inner padding between the edge of the CardView and children.</td></tr>
       <tr><td><code>{@link #CardView_contentPaddingTop com.cyvitix.gateway_library:contentPaddingTop}</code></td><td>Top inner padding between the edge of the CardView and children.</td></tr>
       </table>
       @see #CardView_android_minWidth
       @see #CardView_android_minHeight
       @see #CardView_cardBackgroundColor
       @see #CardView_cardCornerRadius
       @see #CardView_cardElevation
       @see #CardView_cardMaxElevation
       @see #CardView_cardPreventCornerOverlap
       @see #CardView_cardUseCompatPadding
       @see #CardView_contentPadding
       @see #CardView_contentPaddingBottom
       @see #CardView_contentPaddingLeft
       @see #CardView_contentPaddingRight
       @see #CardView_contentPaddingTop
     */
    public static final int[] CardView = {
      0x0101013f, 0x01010140, 0x7f030062, 0x7f030063,
      0x7f030064, 0x7f030065, 0x7f030066, 0x7f030067,
      0x7f0300dc, 0x7f0300dd, 0x7f0300de, 0x7f0300df,
      0x7f0300e0    };
  }
}
