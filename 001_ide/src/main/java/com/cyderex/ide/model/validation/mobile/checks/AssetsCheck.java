/*
 * Reports image assets missing from a mobile project's icon and splash-screen folders, but only
 * for a platform that already has at least one such image. IconSpec and SplashScreenSpec list the
 * PNG files expected for each platform, whether each one is required, and its pixel size where
 * known. doCheck runs checkAssets, which sends both spec tables, for iOS and then Android, through
 * the shared computeImageInfos walk over projectDir/Icons and projectDir/Screens. Each missing
 * required image yields one MISSING_IMAGE_SIZE problem; a platform with no images, or a missing
 * base folder, yields none.
 */
package com.cyderex.ide.model.validation.mobile.checks;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.ide.model.validation.mobile.AbstractMobileCheck;
import com.cyderex.ide.model.validation.mobile.BuiltPackageProblem;
import com.cyderex.model.ProjectType;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

import org.dom4j.Element;

public class AssetsCheck extends AbstractMobileCheck {
  /**
   * Android expects one required 192x192 icon.png plus five optional density icons, which are
   * built with the density constructor and carry no size. Every iOS entry is required and square,
   * so once any iOS icon is present, each absent one is reported.
   */
  private enum IconSpec implements ImageSpec<IconInfo> {
    ANDROID_DEFAULT(AssetsCheck.ANDROID, "icon.png", true, 192, 192),
    ANDROID_LOW(AssetsCheck.ANDROID, "ldpi.png", false, "ldpi"),
    ANDROID_MEDIUM(AssetsCheck.ANDROID, "mdpi.png", false, "mdpi"),
    ANDROID_HIGH(AssetsCheck.ANDROID, "hdpi.png", false, "hdpi"),
    ANDROID_X_HIGH(AssetsCheck.ANDROID, "xhdpi.png", false, "xhdpi"),
    ANDROID_XX_HIGH(AssetsCheck.ANDROID, "xxhdpi.png", false, "xxhdpi"),		
    IOS_NORMAL(AssetsCheck.IOS, "icon.png", true, 57, 57),
    IOS_NORMAL_2X(AssetsCheck.IOS, "icon@2x.png", true, 114, 114),
    IOS_SMALL(AssetsCheck.IOS, "icon-small.png", true, 29, 29),
    IOS_SMALL_2X(AssetsCheck.IOS, "icon-small@2x.png", true, 58, 58),
    IOS_40(AssetsCheck.IOS, "icon-40.png", true, 40, 40),
    IOS_40_2X(AssetsCheck.IOS, "icon-40@2x.png", true, 80, 80),
    IOS_50(AssetsCheck.IOS, "icon-50.png", true, 50, 50),
    IOS_50_2X(AssetsCheck.IOS, "icon-50@2x.png", true, 100, 100),
    IOS_60(AssetsCheck.IOS, "icon-60.png", true, 60, 60),
    IOS_60_2X(AssetsCheck.IOS, "icon-60@2x.png", true, 120, 120),
    IOS_60_3X(AssetsCheck.IOS, "icon-60@3x.png", true, 180, 180),
    IOS_72(AssetsCheck.IOS, "icon-72.png", true, 72, 72),
    IOS_72_2X(AssetsCheck.IOS, "icon-72@2x.png", true, 144, 144),
    IOS_76(AssetsCheck.IOS, "icon-76.png", true, 76, 76),
    IOS_76_2X(AssetsCheck.IOS, "icon-76@2x.png", true, 152, 152),
    IOS_83_5_2X(AssetsCheck.IOS, "icon-83.5@2x.png", true, 167, 167);

    /**
     * Package-private so IconInfo's constructor can read density, width and height straight from a
     * spec; density has no getter in ImageSpec.
     */
    final String platformName;
    final @Nullable String fileName;
    final boolean required;
    final @Nullable String density;
    final @Nullable Integer width;
    final @Nullable Integer height;

    /**
     * Only this constructor accepts a null fileName; computeImageInfos queues such a spec for
     * reporting without any file lookup.
     */
    IconSpec(String platformName, @Nullable String fileName, boolean required) {
      this.platformName = Preconditions.checkNotNull(platformName);
      this.fileName = fileName;
      this.required = required;
      this.density = null;
      this.width = null;
      this.height = null;
    }

    IconSpec(String platformName, String fileName, boolean required, String density) {
      this.platformName = Preconditions.checkNotNull(platformName);
      this.fileName = Preconditions.checkNotNull(fileName);
      this.required = required;
      this.density = Preconditions.checkNotNull(density);
      this.width = null;
      this.height = null;
    }

    IconSpec(String platformName, String fileName, boolean required, int width, int height) {
      this.platformName = Preconditions.checkNotNull(platformName);
      this.fileName = Preconditions.checkNotNull(fileName);
      this.required = required;
      this.density = null;
      this.width = width;
      this.height = height;
    }

    @Override
    public String getPlatformName() {
      return platformName;
    }

    @Override
    public @Nullable String getFileName() {
      return fileName;
    }

    @Override
    public boolean isRequired() {
      return required;
    }

    @Override
    public @Nullable Integer getWidth() {
      return width;
    }

    @Override
    public @Nullable Integer getHeight() {
      return height;
    }
  }

  /**
   * Each entry pairs the name looked up under Screens/<platform> with an sdkProjectPath that
   * SplashScreenInfo keeps. All Android entries are optional and have no size, so Android splash
   * screens never raise a problem. IOS_UNIVERSAL_ANY_ANY is the only required entry, so the sole
   * possible splash report is for Default@2x~universal~anyany.png at 2732x2732, and only when
   * another iOS splash file exists.
   */
  private enum SplashScreenSpec implements ImageSpec<SplashScreenInfo> {
    ANDROID_LOW_LAND(AssetsCheck.ANDROID, "screen-ldpi-landscape.png", false, "res/drawable-land-ldpi/screen.png"),
    ANDROID_LOW_PORT(AssetsCheck.ANDROID, "screen-ldpi-portrait.png", false, "res/drawable-port-ldpi/screen.png"),
    ANDROID_MEDIUM_LAND(AssetsCheck.ANDROID, "screen-mdpi-landscape.png", false, "res/drawable-land-mdpi/screen.png"),
    ANDROID_MEDIUM_PORT(AssetsCheck.ANDROID, "screen-mdpi-portrait.png", false, "res/drawable-port-mdpi/screen.png"),
    ANDROID_HIGH_LAND(AssetsCheck.ANDROID, "screen-hdpi-landscape.png", false, "res/drawable-land-hdpi/screen.png"),
    ANDROID_HIGH_PORT(AssetsCheck.ANDROID, "screen-hdpi-portrait.png", false, "res/drawable-port-hdpi/screen.png"),
    ANDROID_X_HIGH_LAND(AssetsCheck.ANDROID, "screen-xhdpi-landscape.png", false, "res/drawable-land-xhdpi/screen.png"),
    ANDROID_X_HIGH_PORT(AssetsCheck.ANDROID, "screen-xhdpi-portrait.png", false, "res/drawable-port-xhdpi/screen.png"),
    ANDROID_XX_HIGH_LAND(AssetsCheck.ANDROID, "screen-xxhdpi-landscape.png", false, "res/drawable-land-xxhdpi/screen.png"),
    ANDROID_XX_HIGH_PORT(AssetsCheck.ANDROID, "screen-xxhdpi-portrait.png", false, "res/drawable-port-xxhdpi/screen.png"),
    ANDROID_XXX_HIGH_LAND(AssetsCheck.ANDROID, "screen-xxxhdpi-landscape.png", false, "res/drawable-land-xxxhdpi/screen.png"),
    ANDROID_XXX_HIGH_PORT(AssetsCheck.ANDROID, "screen-xxxhdpi-portrait.png", false, "res/drawable-port-xxxhdpi/screen.png"),
    IOS_IPHONE_2X_ANY_ANY(AssetsCheck.IOS, "Default@2x~iphone~anyany.png", false,
        "Resources/splash/Default@2x~iphone~anyany.png", 1334, 1334),
    IOS_IPHONE_2X_COMPACT_ANY(AssetsCheck.IOS, "Default@2x~iphone~comany.png", false,
        "Resources/splash/Default@2x~iphone~comany.png", 750, 1334),
    IOS_IPHONE_2X_COMPACT_COMPACT(AssetsCheck.IOS, "Default@2x~iphone~comcom.png", false,
        "Resources/splash/Default@2x~iphone~comcom.png", 750, 750),
    IOS_IPHONE_3X_ANY_ANY(AssetsCheck.IOS, "Default@3x~iphone~anyany.png", false,
        "Resources/splash/Default@3x~iphone~anyany.png", 2208, 2208),
    IOS_IPHONE_3X_ANY_COMPACT(AssetsCheck.IOS, "Default@3x~iphone~anycom.png", false,
        "Resources/splash/Default@3x~iphone~anycom.png", 2208, 1242),
    IOS_IPHONE_3X_COMPACT_ANY(AssetsCheck.IOS, "Default@3x~iphone~comany.png", false,
        "Resources/splash/Default@3x~iphone~comany.png", 1242, 2208),
    IOS_IPAD_2X_ANY_ANY(AssetsCheck.IOS, "Default@2x~ipad~anyany.png", false,
        "Resources/splash/Default@2x~ipad~anyany.png", 2732, 2732),
    IOS_IPAD_2X_COMPACT_ANY(AssetsCheck.IOS, "Default@2x~ipad~comany.png", false,
        "Resources/splash/Default@2x~ipad~comany.png", 1278, 2732),
    IOS_UNIVERSAL_ANY_ANY(AssetsCheck.IOS, "Default@2x~universal~anyany.png", true,
        "Resources/splash/Default@2x~universal~anyany.png", 2732, 2732);

    final String platformName;
    final String fileName;
    final boolean required;
    final String sdkProjectPath;
    final @Nullable Integer width;
    final @Nullable Integer height;

    SplashScreenSpec(String platformName, String fileName, boolean required, String sdkProjectPath) {
      this.platformName = Preconditions.checkNotNull(platformName);
      this.fileName = Preconditions.checkNotNull(fileName);
      this.required = required;
      this.sdkProjectPath = Preconditions.checkNotNull(sdkProjectPath);
      this.width = null;
      this.height = null;
    }

    SplashScreenSpec(String platformName, String fileName, boolean required, String sdkProjectPath, Integer width,
        Integer height) {
      this.platformName = Preconditions.checkNotNull(platformName);
      this.fileName = Preconditions.checkNotNull(fileName);
      this.required = required;
      this.sdkProjectPath = Preconditions.checkNotNull(sdkProjectPath);
      this.width = width;
      this.height = height;
    }

    @Override
    public String getPlatformName() {
      return platformName;
    }

    @Override
    public String getFileName() {
      return fileName;
    }

    @Override
    public boolean isRequired() {
      return required;
    }

    @Override
    public @Nullable Integer getWidth() {
      return width;
    }

    @Override
    public @Nullable Integer getHeight() {
      return height;
    }
  }

  private static final String ANDROID = "android";
  private static final String IOS = "ios";
  private static final String ANDROID_SPLASH_SCREEN_NAME = "screen";

  public AssetsCheck() {
    super("WebProject");
  }

  @Override
  protected void doCheck(Element project) {
    // projectType and projectDir are inherited fields; a non-mobile project skips every asset
    // check.
    if (!projectType.equals(ProjectType.MOBILE)) {
      return;
    }
    checkAssets();
  }
  
  private void checkAssets() {
    // The four passes are independent; their order only sets the order in which problems are
    // added.
    getBuildIcons(IOS);
    getBuildIcons(ANDROID);
    getBuildSplashScreens(IOS);
    getBuildSplashScreens(ANDROID);
    
  }

  //
  // Icons
  //

  private void getBuildIcons(String platformName) {
    computeImageInfos(IconSpec.values(), "Icons", platformName);
  }

  private static final class IconInfo {
    private final @Nullable String density;
    private final @Nullable Integer width;
    private final @Nullable Integer height;

    /**
     * Copies the spec's values. density is set only for Android density icons, and width and
     * height only for sized icons, so at most one of the two is present.
     */
    private IconInfo(IconSpec spec) {
      this.density = spec.density;
      this.width = spec.width;
      this.height = spec.height;
    }

    private @Nullable String getDensity() {
      return density;
    }

    private @Nullable Integer getWidth() {
      return width;
    }

    private @Nullable Integer getHeight() {
      return height;
    }

  }

  //
  // Splash screens
  //

  public String getAndroidSplashScreenName() {
    return ANDROID_SPLASH_SCREEN_NAME;
  }

  private void getBuildSplashScreens(String platformName) {
    computeImageInfos(SplashScreenSpec.values(), "Screens", platformName);
  }

  public static final class SplashScreenInfo {
    private final File file;
    private final String fileName;
    private final String sdkProjectPath;
    private final @Nullable Integer width;
    private final @Nullable Integer height;

    /**
     * fileName comes from sdkProjectPath via Strings2.substringAfterLast with '/', not from
     * spec.fileName; every Android sdkProjectPath ends in screen.png, while the looked-up names
     * are like screen-ldpi-landscape.png.
     */
    private SplashScreenInfo(File file, SplashScreenSpec spec) {
      this.file = file;
      this.fileName = Strings2.substringAfterLast(spec.sdkProjectPath, "/");
      this.sdkProjectPath = spec.sdkProjectPath;
      this.width = spec.width;
      this.height = spec.height;
    }
    
    public File getFile() {
      return file;
    }

    public String getFileName() {
      return fileName;
    }

    public String getSdkProjectPath() {
      return sdkProjectPath;
    }
    
    public @Nullable Integer getWidth() {
      return width;
    }

    public @Nullable Integer getHeight() {
      return height;
    }
  }
  
  //
  // Compute image informations
  //

  private <I, S extends ImageSpec<I>> void computeImageInfos(S[] specs, String baseDirName, String platformName) {
    // A missing Icons or Screens folder, or a plain file with that name, skips the platform with
    // no problem.
    File baseDir = new File(projectDir, baseDirName);
    if (baseDir.isDirectory()) {
      computeImageInfos(specs, baseDir, platformName);
    }
  }

  private <I, S extends ImageSpec<I>> void computeImageInfos(S[] specs, File baseDir, String platformName) {
    // Specs to report if the platform turns out to have at least one image; the expected size is
    // only a capacity hint.
    List<S> mandatorySpecs = Lists.newArrayListWithExpectedSize(1);
    // Only whether this ends up non-null matters: it marks that some image of the platform exists.
    File lastImageFile = null;
    for (S spec : specs) {
      if (spec.getPlatformName().equals(platformName)) {
        // No name means there is nothing to look for, so the spec is queued directly.
        if (spec.getFileName() == null) {
          mandatorySpecs.add(spec);
        } else {
          // Resolves, for example, baseDir Icons, platform android and icon.png to
          // Icons/android/icon.png.
          File imageFile = new File(baseDir, platformName + "/" + spec.getFileName());
          if (imageFile.isFile()) {
            lastImageFile = imageFile;
          } else if (spec.isRequired()) {
            mandatorySpecs.add(spec);
          }
        }
      }
    }
    // Missing sizes are reported only when at least one image of the platform exists
    if (lastImageFile != null) {
      for(S spec:mandatorySpecs) {
    	  // Width and height must be non-null for every spec that can reach this loop, or the
    	  // message shows null. Today only required specs get here, and all of them carry sizes. The optional
    	  // Android density icons have none.
    	  String assetName =  spec instanceof IconSpec?"icon":"screen";
    		  // The message is fully concatenated, so an empty argument array is passed; the
    		  // problem is tied to the id of the GENERAL property group.
    		  createProblem(BuiltPackageProblem.MISSING_IMAGE_SIZE, 
    				  "Missing " + spec.getWidth() + "x" + spec.getHeight() + " " + 
    				  assetName + " ("+
    				  spec.getFileName() + ") for platform "+
    				  platformName +"."+
    				  " Generation will use a resized one", new Object[0]).
    		  propertyTabId(MFCommonPropertyGroup.GENERAL.getId()).add();
      }
      return;
    }
    
  }
  
  //
  // Image specifications
  //

  private interface ImageSpec<I> {
    String getPlatformName();
    String getFileName();
    boolean isRequired();
    Integer getWidth();
    Integer getHeight();
 }

}
