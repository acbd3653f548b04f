package device;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.android.apksig.ApkVerifier;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

/**
 * Part of the device stand-in: reads an APK's package, version and signer from the file itself, as
 * a phone does. Robolectric parses package and version (with flags 0) but gives no signer; the
 * signature is checked with apksig, and an APK whose signature doesn't verify doesn't parse.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class PhonePackageManager extends ShadowApplicationPackageManager {
  @Implementation
  @Override protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    PackageInfo info = super.getPackageArchiveInfo(path, 0);
    if (info == null || (flags & (PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES)) == 0) return info;
    SigningInfo signing = signer(new File(path));
    if (signing == null) return null;
    info.signingInfo = signing;
    info.signatures = signing.getApkContentsSigners();
    return info;
  }

  /** The signers of a signed APK, or null when its signature doesn't verify. */
  public static SigningInfo signer(File apk) {
    try {
      ApkVerifier.Result result = new ApkVerifier.Builder(apk).setMinCheckedPlatformVersion(26).build().verify();
      if (!result.isVerified()) return null;
      List<Signature> signers = new ArrayList<>();
      for (X509Certificate cert : result.getSignerCertificates()) signers.add(new Signature(cert.getEncoded()));
      SigningInfo info = new SigningInfo();
      ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(signers.toArray(new Signature[0]));
      return info;
    } catch (Exception e) { return null; }
  }
}
