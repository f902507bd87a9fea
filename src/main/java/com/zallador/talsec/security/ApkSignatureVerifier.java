/*
 * Checks that the running app's package name, installer and signing certificates match the
 * configured allowed lists, and publishes the combined outcome. performCheck calls runAllChecks,
 * which evaluates collectCheckResults; that method runs the individual checks in a fixed order and
 * folds them into three flags. Signatures are compared by hashing each certificate's encoded bytes
 * with computeDigest, Base64-encoding the digest without line wraps, and matching the result
 * exactly against allowedList.getSignatures(). Findings are recorded through putDetail,
 * putCertificate, putStringList and reportError. Every tag, type name and algorithm name is built
 * at runtime by the private unscramble routine just before it is used.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.util.Base64;

import com.zallador.talsec_security.security.Natives;
import com.zallador.talsec_security.security.api.MemoryRewrite;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.random.Random;

public final class ApkSignatureVerifier extends BaseCheck {
   /**
    * Holds the allowed signature hashes and package names. Callers fetch the arrays again on each
    * comparison rather than caching them.
    */
   public final AllowedList allowedList;
   public final Guard guard;

   /**
    * The dispatcher, config and state go to BaseCheck; the allowed list and guard are kept here.
    */
   public ApkSignatureVerifier(TalsecDispatcher alpha, ComponentConfig beta, ComponentState gamma, AllowedList delta, Guard epsilon) {
      super(alpha, beta, gamma);
      this.allowedList = delta;
      this.guard = epsilon;
   }

   /**
    * Returns false at the first hash that has no exact match in the allowed list. For example,
    * hashes [A, B] with allowed [A] fail at B. An empty list returns true, so callers reject empty
    * signer arrays before calling this.
    */
   public final boolean allSignaturesAllowed(List<String> hashList) {
      Iterator<String> it = hashList.iterator();

      while (it.hasNext()) {
         String s = it.next();
         String[] allowed = this.allowedList.getSignatures();

         boolean found = false;
         for (String allowedSig : allowed) {
            if (s.equals(allowedSig)) {
               found = true;
               break;
            }
         }
         if (!found) {
            return false;
         }
      }

      return true;
   }

   /**
    * Returns true at the first hash that matches any allowed entry. An empty list returns false.
    * With a history [old, new] and allowed [new], the scan skips old and succeeds on new.
    */
   public final boolean anySignatureAllowed(List<String> hashList) {
      Iterator<String> iter = hashList.iterator();

      while (true) {
         if (iter.hasNext()) {
            String next = iter.next();
            String[] allowed = this.allowedList.getSignatures();

            boolean match = false;
            for (String allowedSig : allowed) {
               if (next.equals(allowedSig)) {
                  match = true;
                  break;
               }
            }

            if (!match) {
               continue;
            }

            return true;
         }

         return false;
      }
   }

   /**
    * Locates the APK through the native call n and verifies a certificate stored inside it. The
    * resource path is encoded with a fresh one-byte key and salt, and decodeInteger turns the
    * native reply into a file descriptor. The descriptor is then read as a zip archive.
    */
   public final boolean checkInstalledApkCertificate(Context context) {
       Random random = Random.Default;
       // A new key and salt are drawn on every call. The same pair must reach encodeArgument, the
       // native call and decodeInteger, or decoding fails.
       byte key = ArraysKt.first(random.nextBytes(1));
       byte salt = ArraysKt.first(random.nextBytes(1));
       byte[] processed = Natives.INSTANCE.n(this.encodeArgument(context.getPackageResourcePath(), key, salt), key, salt);
       byte[] tokenBytes = new byte[]{};
       unscramble(tokenBytes, new byte[]{});
       String token = new String(tokenBytes, StandardCharsets.UTF_8).intern();
      Integer fd = this.decodeInteger(processed, key, salt, token);
      // If the native reply yields no descriptor, the method returns false without recording
      // anything.
      if (fd == null) {
         return false;
      } else {
         try {
            // Both the descriptor and the zip stream are closed on every path.
            try (ParcelFileDescriptor pfd = ParcelFileDescriptor.adoptFd(fd);
                 ZipInputStream zipStream = new ZipInputStream(new FileInputStream(pfd.getFileDescriptor()))) {
               ZipEntry entry;
               byte[] certTokenBytes = new byte[]{};
               unscramble(certTokenBytes, new byte[]{});
               new String(certTokenBytes, StandardCharsets.UTF_8).intern();
                // Entries are read in order. Only entries whose name matches the decoded pattern
                // are parsed, and each certificate is parsed directly from the current entry's
                // stream.
                while ((entry = zipStream.getNextEntry()) != null) {
                    String entryName = entry.getName();
                    byte[] regexBytes = new byte[]{};
                    unscramble(regexBytes, new byte[]{});
                    String regexToken = new String(regexBytes, StandardCharsets.UTF_8).intern();
                    if (entryName.matches(regexToken)) {
                        byte[] typeBytes = new byte[]{};
                        unscramble(typeBytes, new byte[]{});
                        String certType = new String(typeBytes, StandardCharsets.UTF_8).intern();
                         byte[] certificateHash = computeDigest(((X509Certificate) CertificateFactory.getInstance(certType).generateCertificate(zipStream)).getEncoded());
                        // Flag 2 is Base64.NO_WRAP. The string therefore has no line breaks and
                        // matches the format produced by getSignatureHash.
                        String base64Hash = new String(Base64.encode(certificateHash, 2), StandardCharsets.UTF_8);
                        String[] allowedSigs = this.allowedList.getSignatures();
                         for (String sig : allowedSigs) {
                             // The first allowed match returns true, and the try-with-resources
                             // still closes the stream and the descriptor.
                             if (sig.equals(base64Hash)) {
                                return true;
                             }
                         }
                    }
                }
            }
         } catch (Exception e) {
            // Any failure while opening, reading, parsing or hashing is reported with its message
            // and counts as no match.
            byte[] errorTagBytes = new byte[]{};
            unscramble(errorTagBytes, new byte[]{});
            String errorTag = new String(errorTagBytes, StandardCharsets.UTF_8).intern();
            reportError(errorTag, e.getMessage());
            return false;
         }

          // Reached only when the whole archive was read without an allowed certificate. This path
          // is reported and returns false.
          byte[] tagBytes = new byte[]{};
          unscramble(tagBytes, new byte[]{});
          String tag = new String(tagBytes, StandardCharsets.UTF_8).intern();
          byte[] messageBytes = new byte[]{};
          unscramble(messageBytes, new byte[]{});
          String message = new String(messageBytes, StandardCharsets.UTF_8).intern();
          reportError(tag, message);
         return false;
      }
   }

   /**
    * Reads a global setting under a decoded name and yields 0 when the setting is absent.
    */
   public final int readGlobalSetting(Context context) {
       byte[] keyBytes = new byte[]{};
       unscramble(keyBytes, new byte[]{});
       String settingKey = new String(keyBytes, StandardCharsets.UTF_8).intern();
      return Settings.Global.getInt(context.getContentResolver(), settingKey, 0);
   }

   /**
    * A missing package gives an empty array, which verifySignatures handles in its zero-length
    * case.
    */
   public final Signature[] getSignatures(Context context) {
      try {
         return this.fetchSignatures(context);
      } catch (PackageManager.NameNotFoundException e) {
         return new Signature[0];
      }
   }

   /**
    * Uses the older GET_SIGNATURES flag and returns the package's signature array as given.
    */
   public final Signature[] fetchSignatures(Context context) throws PackageManager.NameNotFoundException {
      String packageName = context.getPackageName();
      return context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
   }

   /**
    * A true result means a finding, following verifySignatures' convention rather than "signatures
    * valid".
    */
   public final boolean checkSignatures(Context context) {
      Signature[] signatures = this.getSignatures(context);
      return this.verifySignatures(signatures);
   }

   /**
    * Calls the native routine j with the encoded allowed hashes and decodes a hash/certificate
    * pair from its reply. Each component is stored only when it is non-null. The method returns
    * true whenever a pair is decoded, even if both components are null.
    */
   public final boolean reportCertificates(Context context) {
       Random random = Random.Default;
       byte key = ArraysKt.first(random.nextBytes(1));
       byte salt = ArraysKt.first(random.nextBytes(1));
       String[] allowedSigs = this.allowedList.getSignatures();
       byte[] processed = Natives.INSTANCE.j(context, this.encodeArguments(allowedSigs, key, salt), key, salt);
       byte[] tokenBytes = new byte[]{};
       unscramble(tokenBytes, new byte[]{});
       String token = new String(tokenBytes, StandardCharsets.UTF_8).intern();
       Pair<String, X509Certificate> result = this.decodeCertificatePair(processed, key, salt, token);
       if (result != null) {
          String certificateHash = result.component1();
          X509Certificate certificate = result.component2();
          if (certificateHash != null) {
              byte[] getCertTokenBytes = new byte[]{};
              unscramble(getCertTokenBytes, new byte[]{});
              String getCertToken = new String(getCertTokenBytes, StandardCharsets.UTF_8).intern();
             this.putDetail(getCertToken, certificateHash);
          }

          if (certificate != null) {
              byte[] getOtherCertTokenBytes = new byte[]{};
              unscramble(getOtherCertTokenBytes, new byte[]{});
              String getOtherCertToken = new String(getOtherCertTokenBytes, StandardCharsets.UTF_8).intern();
             this.putCertificate(getOtherCertToken, certificate);
          }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Only a stored value of exactly 1 counts; 0, 2 or a missing setting give false.
    */
   public final boolean isSettingEnabled(Context context) {
      return this.readGlobalSetting(context) == 1;
   }

   /**
    * Delegates with the app's own package name. True means that name was not found in the allowed
    * package list.
    */
   public final boolean isPackageNotBlacklisted(Context context) {
      String packageName = context.getPackageName();
      return this.isPackageNameAllowed(context, packageName);
   }

   /**
    * Passes the allowed package names to the native routine h. A decoded non-null string is
    * recorded as a detail and yields true; null yields false.
    */
   public final boolean checkInstallerPackage(Context context) {
       Random random = Random.Default;
       String[] packageNames = this.allowedList.getPackages();
       byte key = ArraysKt.first(random.nextBytes(1));
       byte salt = ArraysKt.first(random.nextBytes(1));
       byte[] processed = Natives.INSTANCE.h(context, this.encodeArguments(packageNames, key, salt), key, salt);
       byte[] tokenBytes = new byte[]{};
       unscramble(tokenBytes, new byte[]{});
       String token = new String(tokenBytes, StandardCharsets.UTF_8).intern();
       String installerPackage = this.decodeString(processed, key, salt, token);
       if (installerPackage != null) {
          byte[] setInstallerTokenBytes = new byte[]{};
          unscramble(setInstallerTokenBytes, new byte[]{});
          String setInstallerToken = new String(setInstallerTokenBytes, StandardCharsets.UTF_8).intern();
         this.putDetail(setInstallerToken, installerPackage);
         return true;
      } else {
         return false;
      }
   }

   public final boolean isLegacySettingEnabled(Context context) {
      // On API 26 and later the && short-circuits, so the setting is never read there.
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.O && isSettingEnabled(context);
   }

   /**
    * API 28 and later use SigningInfo; older releases fall back to the signature array. A missing
    * package is reported and treated as invalid.
    */
   public final Boolean checkSigningByVersion(Context context) {
      try {
         return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? checkSigningInfo(context) : checkLegacySignatures(context);
      } catch (PackageManager.NameNotFoundException e) {
          byte[] exceptionTagBytes = new byte[]{};
          unscramble(exceptionTagBytes, new byte[]{});
          String exceptionTag = new String(exceptionTagBytes, StandardCharsets.UTF_8).intern();
         reportError(exceptionTag, e.getMessage());
         return false;
      }
   }

   /**
    * With multiple signers, every current signer must be allowed. With a single signer, the
    * signing history is used instead. A null or empty array, or a hashing failure, is reported and
    * returns false.
    */
   public final boolean checkSigningInfo(Context context) throws PackageManager.NameNotFoundException {
       String packageName = context.getPackageName();
       SigningInfo signingInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;

      Signature[] signatures;
      List<String> hashes;
      // Rotation history is only available for single-signer packages, which is why the two
      // branches use different sources.
      if (signingInfo.hasMultipleSigners()) {
          signatures = signingInfo.getApkContentsSigners();
         if (signatures != null && signatures.length != 0) {
            try {
               hashes = this.hashSignatures(signatures);
               if (!this.allSignaturesAllowed(hashes)) {
                   // The one-byte suffix is appended by logMismatch to both of its tags, so the
                   // multi-signer mismatch is stored under keys distinct from the history branch.
                   byte[] suffixBytes = {67};
                   unscramble(suffixBytes, new byte[]{});
                   String contentsSignersSuffix = new String(suffixBytes, StandardCharsets.UTF_8).intern();
                  this.logMismatch(contentsSignersSuffix, signatures, hashes);
                  return false;
               }
            } catch (SignatureHashException e) {
                byte[] exceptionTagBytes = new byte[]{};
                unscramble(exceptionTagBytes, new byte[]{});
                String exceptionTag = new String(exceptionTagBytes, StandardCharsets.UTF_8).intern();
               reportError(exceptionTag, e.getMessage());
               return false;
            }

            return true;
         } else {
            // An empty signer list is rejected here; otherwise allSignaturesAllowed would accept
            // it as vacuously true.
            byte[] emptyTagBytes = new byte[]{};
            unscramble(emptyTagBytes, new byte[]{});
            String emptyTag = new String(emptyTagBytes, StandardCharsets.UTF_8).intern();
             byte[] emptyMessageBytes = new byte[]{};
             unscramble(emptyMessageBytes, new byte[]{});
             String emptyMessage = new String(emptyMessageBytes, StandardCharsets.UTF_8).intern();
            reportError(emptyTag, emptyMessage);
            return false;
         }
      } else {
          // The history includes earlier certificates from key rotation, so one allowed entry
          // anywhere in it is enough.
          signatures = signingInfo.getSigningCertificateHistory();
         if (signatures != null && signatures.length != 0) {
            try {
               hashes = this.hashSignatures(signatures);
               if (!this.anySignatureAllowed(hashes)) {
                   byte[] suffixBytes = {109};
                   unscramble(suffixBytes, new byte[]{});
                   String historySuffix = new String(suffixBytes, StandardCharsets.UTF_8).intern();
                  this.logMismatch(historySuffix, signatures, hashes);
                  return false;
               }
            } catch (SignatureHashException e) {
                byte[] exceptionTagBytes = new byte[]{};
                unscramble(exceptionTagBytes, new byte[]{});
                String exceptionTag = new String(exceptionTagBytes, StandardCharsets.UTF_8).intern();
               reportError(exceptionTag, e.getMessage());
               return false;
            }

            return true;
         } else {
            byte[] emptyHistoryTagBytes = new byte[]{};
            unscramble(emptyHistoryTagBytes, new byte[]{});
            String emptyHistoryTag = new String(emptyHistoryTagBytes, StandardCharsets.UTF_8).intern();
             byte[] emptyHistoryMessageBytes = new byte[]{};
             unscramble(emptyHistoryMessageBytes, new byte[]{});
             String emptyHistoryMessage = new String(emptyHistoryMessageBytes, StandardCharsets.UTF_8).intern();
            reportError(emptyHistoryTag, emptyHistoryMessage);
            return false;
         }
      }
   }

   /**
    * Used below API 28. All returned signatures must be allowed, and a null or empty array is
    * reported as a failure.
    */
   public final boolean checkLegacySignatures(Context context) throws PackageManager.NameNotFoundException {
       String packageName = context.getPackageName();
       Signature[] signatures = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
      // This guard is needed because allSignaturesAllowed returns true for an empty list.
      if (signatures != null && signatures.length != 0) {
         try {
             List<String> hashes = this.hashSignatures(signatures);
            if (this.allSignaturesAllowed(hashes)) {
               return true;
            } else {
                this.logMismatch("", signatures, hashes);
               return false;
            }
         } catch (SignatureHashException e) {
            byte[] exceptionTagBytes = new byte[]{};
            unscramble(exceptionTagBytes, new byte[]{});
            String exceptionTag = new String(exceptionTagBytes, StandardCharsets.UTF_8).intern();
            reportError(exceptionTag, e.getMessage());
            return false;
         }
      } else {
          byte[] emptyLegacyTagBytes = new byte[]{};
          unscramble(emptyLegacyTagBytes, new byte[]{});
          String emptyLegacyTag = new String(emptyLegacyTagBytes, StandardCharsets.UTF_8).intern();
           byte[] emptyLegacyMessageBytes = new byte[]{};
           unscramble(emptyLegacyMessageBytes, new byte[]{});
           String emptyLegacyMessage = new String(emptyLegacyMessageBytes, StandardCharsets.UTF_8).intern();
          reportError(emptyLegacyTag, emptyLegacyMessage);
         return false;
      }
   }

   /**
    * Runs the checks in order and records the legacy-setting and signature results to telemetry
    * before combining them.
    */
   public final DetectionResult collectCheckResults(Context context) {
      boolean legacySettingEnabled = this.isLegacySettingEnabled(context);
      this.telemetry.record(((Telemetry.TelemetryKeys)null).legacySettingKey, legacySettingEnabled);
      boolean signaturesDetected = this.checkSignatures(context);
      this.telemetry.record(((Telemetry.TelemetryKeys)null).signatureCheckKey, signaturesDetected);
      // The non-short-circuit | makes isPackageNotBlacklisted run, and record its detail, even
      // when the signature check already flagged a finding.
      boolean packageDetected = signaturesDetected | this.isPackageNotBlacklisted(context);
      // Both native checks always run for the same reason, so both can record details.
      boolean installerDetected = this.checkInstallerPackage(context) | this.reportCertificates(context);
      this.guard.getClass();
        byte[] configValueBytes = {};
        unscramble(configValueBytes, new byte[]{});
        String configValue = new String(configValueBytes, StandardCharsets.UTF_8).intern();
        byte[] expectedValueBytes = {};
        unscramble(expectedValueBytes, new byte[]{});
        String expectedValue = new String(expectedValueBytes, StandardCharsets.UTF_8).intern();
        boolean signingValid;
        // The version-specific signing check runs only when the two decoded values are equal.
        // Otherwise signingValid stays false, and the third flag passed below becomes true.
        if (configValue.equals(expectedValue)) {
            signingValid = this.checkSigningByVersion(context);
        } else {
            signingValid = false;
        }
      // Each combined finding is negated before being handed to DetectionResult.
      return new DetectionResult(!packageDetected, !installerDetected, !signingValid);
   }

   /**
    * The lambda defers collectCheckResults until evaluate invokes it, and its result is then
    * published.
    */
   public void runAllChecks(Context context) {
      this.publish(this.evaluate((Producer)(() -> collectCheckResults(context))));
   }

   /**
    * Returns false as soon as the given name appears in the allowed packages. Otherwise it records
    * the context's own package name, not the argument, and returns true. The sole caller passes
    * that same name, so the two agree.
    */
   public final boolean isPackageNameAllowed(Context context, String packageName) {
      String[] packages = this.allowedList.getPackages();
      for (String item : packages) {
         if (item.equals(packageName)) {
            return false;
         }
      }
      byte[] packagesReceivedTagBytes = new byte[]{};
      unscramble(packagesReceivedTagBytes, new byte[]{});
      String packagesReceivedTag = new String(packagesReceivedTagBytes, StandardCharsets.UTF_8).intern();
      String currentPackageName = context.getPackageName();
      this.putDetail(packagesReceivedTag, currentPackageName);
      return true;
   }

   /**
    * Compares the Base64 digest string exactly, with no case folding or trimming. A hashing
    * failure propagates to the caller.
    */
   public final boolean isAllowedSignature(Signature signature) throws SignatureHashException {
       String hash = this.getSignatureHash(signature);
       String[] allowed = this.allowedList.getSignatures();
      for (String allowedSig : allowed) {
         if (allowedSig.equals(hash)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Always returns false; the guard reference has no effect on the result.
    */
   public final boolean isSignatureLeaked() {
      this.guard.getClass();
      return false;
   }

   /**
    * True means a finding. Only an array holding exactly one allowed signature returns false. An
    * empty or multi-entry array is recorded and returns true whatever its contents, and a single
    * disallowed signature has its hash and certificate recorded.
    */
   public final boolean verifySignatures(Signature[] signatureArray) {
       boolean result;
      if (signatureArray.length == 0) {
           byte[] tagBytes = new byte[]{};
           unscramble(tagBytes, new byte[]{});
           String tag = new String(tagBytes, StandardCharsets.UTF_8).intern();
           byte[] messageBytes = new byte[]{};
           unscramble(messageBytes, new byte[]{});
           String message = new String(messageBytes, StandardCharsets.UTF_8);
           this.putDetail(tag, message.intern());
          result = true;
      } else if (signatureArray.length == 1) {
         if (this.checkSignature(signatureArray[0])) {
            result = false;
         } else {
            try {
                byte[] hashTagBytes = {};
                unscramble(hashTagBytes, new byte[]{});
                String hashTag = new String(hashTagBytes, StandardCharsets.UTF_8).intern();
                this.putDetail(hashTag, this.getSignatureHash(signatureArray[0]));

                byte[] certTagBytes = {};
                unscramble(certTagBytes, new byte[]{});
                String certTag = new String(certTagBytes, StandardCharsets.UTF_8).intern();
               this.putCertificate(certTag, toCertificate(signatureArray[0]));
            } catch (Exception e) {
                byte[] bytes = new byte[]{};
                unscramble(bytes, new byte[]{});
                String tag = new String(bytes, StandardCharsets.UTF_8).intern();

               this.putDetail(tag, e.getMessage());
            }

            result = true;
         }
      } else {
          byte[] tagBytes = new byte[]{};
          unscramble(tagBytes, new byte[]{});
          String tag = new String(tagBytes, StandardCharsets.UTF_8).intern();
          byte[] valueBytes = new byte[]{};
          unscramble(valueBytes, new byte[]{});
           String value = new String(valueBytes, StandardCharsets.UTF_8);
           this.putDetail(tag, value.intern());
          result = true;
      }

      return result;
   }

   /**
    * Triggers the engine's checks and reports no finding of its own.
    */
   @Override
   public boolean runDebugCheck() {
       Engine.getInstance().runChecks();
      return false;
   }

   /**
    * Parses the signature's raw bytes as a certificate using a factory type decoded at runtime.
    */
   public static X509Certificate toCertificate(Signature signature) throws CertificateException {
       byte[] typeBytes = new byte[]{};
       unscramble(typeBytes, new byte[]{});
       String certType = new String(typeBytes, StandardCharsets.UTF_8).intern();
       CertificateFactory certificateFactory = CertificateFactory.getInstance(certType);
       byte[] encoded = signature.toByteArray();
       return (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(encoded));
   }

   /**
    * Fetches the app's own package info with the caller's flags and lets NameNotFoundException
    * propagate.
    */
   public final PackageInfo getOwnPackageInfo(Context context, int flags) throws PackageManager.NameNotFoundException {
       String packageName = context.getPackageName();
       PackageManager pm = context.getPackageManager();
       PackageInfo packageInfo = pm.getPackageInfo(packageName, flags);
      return packageInfo;
   }

   /**
    * A hashing failure is stored as a detail and treated as not allowed. In verifySignatures this
    * leads into the recording branch, where hashing is attempted again.
    */
   public final boolean checkSignature(Signature signature) {
      try {
         return this.isAllowedSignature(signature);
      } catch (SignatureHashException e) {
          byte[] tagB = new byte[]{};
          unscramble(tagB, new byte[]{});
          String tag = new String(tagB, StandardCharsets.UTF_8).intern();

          String errorMessage = e.getMessage();
          this.putDetail(tag, errorMessage);
         return false;
      }
   }

   /**
    * Encodes the digest before MemoryRewrite overwrites the same array with random bytes. Swapping
    * these two steps would encode the overwritten bytes instead.
    */
   public final String getSignatureHash(Signature signature) throws SignatureHashException {
       byte[] hash = signature.toByteArray();
       byte[] hashDigest = computeDigest(hash);
       String encodedHash = Base64.encodeToString(hashDigest, 2);
       byte[] source = hashDigest;
       MemoryRewrite.rewriteWithRandomness(source);
      return encodedHash;
   }

   /**
    * Preserves the order of the input array. The first hashing failure propagates, and no partial
    * list is returned.
    */
   public final List<String> hashSignatures(Signature[] signatures) throws SignatureHashException {
      List<String> signatureHashes = new ArrayList<>();

      for (Signature signature : signatures) {
          String signatureHash = this.getSignatureHash(signature);
         signatureHashes.add(signatureHash);
      }

      return signatureHashes;
   }

   // Decodes an obfuscated byte array in place using the given key bytes.
   private static void unscramble(byte[] data, byte[] key) {
      // A state machine: each pass derives a selector from state, runs one step and sets the next
      // state, until case 769572960 returns.
      byte[] input = data;
      byte[] target = null;
      int state = -585497720;
      int tailOffset = 0;
      int wordIndex = 0;
      int remainder = 0;
      byte[] keyBytes = null;
      while (true) {
         int stateMask = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
         int stateShift = state >>> 8;
         int folded = ~((~stateShift | 0xf1cb17fb | stateMask) - (stateShift & 0xf1cb17fb | stateMask));
         int selector = -1081514022 - (folded & 2 | -10362931 - folded);
         int branch = MathOpsMix.mix(selector | 0xe67a7917, 2, selector, -428181225);
         state = -1057239115;
         int flag = 1;
         switch (branch) {
            case -1819084085:
               {
                  // Tail step: reads target[length - tailOffset], since (a & ~b) - (~a & b) equals
                  // a - b. It XORs that byte with a key byte, because 2*(k|d) - k - d equals k ^
                  // d, and stores it at the same index, because (a|b)*2 - (a^b) equals a + b.
                  int storeLength = target.length;
                  int negOffset = 0 - tailOffset;
                  int readLength = target.length;
                  int offset = 0 - negOffset;
                  byte dataByte = target[(readLength & ~offset) - (~readLength & offset)];
                  int keyLength = target.length;
                  byte keyByte = keyBytes[(keyLength | negOffset) - (0x9bfb9859 & ~negOffset & keyLength) + ((negOffset | 0x9bfb9859) & keyLength)];
                  target[(storeLength | negOffset) * 2 - (storeLength ^ negOffset)] = (byte) ((byte) ((byte) ((byte) 2 * (byte) (keyByte | dataByte))
                        - (byte) keyByte) - (byte) dataByte);
                  // Computes the next tail offset. Offset 2 gives 4 - (3 | 2) = 1, and offset 1
                  // gives 4 - (4 | 0) = 0. For a 10-byte array this walks index 8, then index 9.
                  remainder = 4 - (5 - tailOffset | tailOffset & 2);
                  long current = tailOffset;
                  long limit = 2;
                  int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                  state = below != 0 ? 2100390411 : -897645243;
                  if (below != 0) {
                     continue;
                  }
                  break;
               }
            case -1350640889:
               {
                  // Initialization step: binds key and target and resets the word index before the
                  // word loop.
                  int length = data.length;
                  int negRemainder = 0 - data.length % 4;
                  if ((length | negRemainder) - (0x3831aa16 & ~negRemainder & length) + ((negRemainder | 0x3831aa16) & length) <= 0) {
                     flag = 0;
                  }
                  state = flag != 0 ? -1469476344 : flag != 0 ? -897645243 : 1251644638;
                  keyBytes = key;
                  target = input;
                  wordIndex = 0;
                  continue;
               }
            case -477594107:
               {
                  // Rewrites one key byte in place from two key bytes taken at tail-relative
                  // positions.
                  int length = target.length;
                  int negOffset = 0 - tailOffset;
                  int index = (length | negOffset) - (0xe14783f0 & ~negOffset & length) + ((negOffset | 0xe14783f0) & length);
                  byte keyByte = keyBytes[index];
                  int otherLength = target.length;
                  byte otherKeyByte = keyBytes[(negOffset | otherLength) * 2 - (otherLength ^ negOffset)];
                  int negKey = (byte) 0 - (byte) keyByte;
                  int mixed = negKey | otherKeyByte;
                  keyBytes[index] = (byte) ((byte) ((byte) mixed - (byte) ((byte) 2 * (byte) negKey))
                        + (byte) (otherKeyByte ^ negKey ^ mixed));
                  continue;
               }
            case 769572960:
               return;
            case 783648904:
               {
                  // For a word index that is a multiple of 4, this gives wordIndex + 3. The next
                  // lines give wordIndex + 2 and wordIndex + 1; with wordIndex 8 the word covers
                  // bytes 8 to 11.
                  int highIndex = wordIndex + 4 + (-1 - wordIndex | 0xfffffffc);
                  byte keyHigh = keyBytes[highIndex];
                  int keyHighMask = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                  int twoBit = wordIndex & 2;
                  int thirdIndex = wordIndex + 2 - twoBit;
                  int keyThird = keyBytes[thirdIndex] & 0xff;
                  // keyThird is at most 255, so bit 16 of ~keyThird is set and this equals
                  // keyThird << 16. The second byte is shifted by 8 in the same way, and the top
                  // byte ends up shifted by 24.
                  int keyThirdShifted = keyThird * (~keyThird & 0x10000);
                  int keyUpper = ~((0x1bdaa809 | ~keyThirdShifted | keyHighMask) - (keyThirdShifted & 0x1bdaa809 | keyHighMask));
                  int secondIndex = wordIndex + 1 - (wordIndex & 1);
                  int keySecond = keyBytes[secondIndex] & 0xff;
                  int keySecondShifted = keySecond * (~keySecond & 0x100);
                  int keyUpperThree = ~((keyUpper | (~keySecondShifted | 0x4f34c9ef)) - (keySecondShifted & 0x4f34c9ef | keyUpper));
                  int keyFirst = keyBytes[wordIndex] & 0xff;
                  int keyWord = MathOpsMerge.merge(keyUpperThree, keyFirst, 1, -1 - keyUpperThree | -1 - keyFirst);
                  byte dataHigh = target[highIndex];
                  int dataHighMask = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (0xfeffffff & dataHigh) * (~dataHigh & 0x1000000);
                  int dataThird = target[thirdIndex] & 0xff;
                  int dataThirdShifted = dataThird * (~dataThird & 0x10000);
                  int dataUpper = MaskBlend.apply(~dataHighMask & 0x622bed86 & dataThirdShifted, dataThirdShifted, dataHighMask, (0x622bed86 | dataHighMask) & dataThirdShifted);
                  int dataSecond = target[secondIndex] & 0xff;
                  int dataSecondShifted = dataSecond * (~dataSecond & 0x100);
                  int dataUpperThree = ~((dataUpper | (~dataSecondShifted | 0x853f6546)) - (0x853f6546 & dataSecondShifted | dataUpper));
                  int dataFirst = target[wordIndex] & 0xff;
                  int dataWord = MathOpsMerge.merge(dataUpperThree, dataFirst, 1, -1 - dataUpperThree | -1 - dataFirst);
                  double keyWordValue = keyWord;
                  // Every comparison with NaN is false, so the comparison yields 1. Since 1 >>> 31
                  // is 0, the key word is used unshifted.
                  int shiftedKeyWord = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                  // a + b - 2*(a & b) equals a ^ b, so each data word is XORed with the key word
                  // at the same position.
                  int decoded = shiftedKeyWord + dataWord - (shiftedKeyWord & dataWord) * 2;
                  // The decoded word is written back low byte first, matching the order in which
                  // the bytes were assembled.
                  target[wordIndex] = (byte) decoded;
                  target[secondIndex] = (byte) (decoded >>> 8);
                  target[thirdIndex] = (byte) (decoded >>> 16);
                  target[highIndex] = (byte) (decoded >>> 24);
                  // With twoBit 0 this reduces to wordIndex + 4, moving to the next aligned word.
                  wordIndex = -11 - (-15 - wordIndex | twoBit);
                  int length = target.length;
                  int lengthRemainder = IndexOffsetMath.offset(target.length, 4, 0, 0);
                  long current = wordIndex;
                  long limit = (length & ~lengthRemainder) * 2 - (length ^ lengthRemainder);
                  int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                  if (below != 0) {
                     state = -897645243;
                  } else {
                     state = 1251644638;
                  }
                  if (below != 0) {
                     state = -1469476344;
                  }
                  continue;
               }
            case 1758587480:
               {
                  int length = target.length;
                  int negRemainder = 0 - remainder;
                  double keyValue = keyBytes[(length | negRemainder) - (~negRemainder & 0x310b7971 & length) + ((0x310b7971 | negRemainder) & length)];
                  if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                     flag = 0;
                  }
                  if (flag != 0) {
                     state = -1057239115;
                  } else {
                     state = -897645243;
                  }
                  // The tail offset starts at length % 4, so the tail step begins at the first
                  // byte after the last whole word.
                  tailOffset = remainder;
                  continue;
               }
            case 2013813686:
               {
                  // A remainder of 0 means the word loop already covered every byte.
                  remainder = target.length % 4;
                  long current = remainder;
                  long limit = 1;
                  int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                  state = below != 0 ? 2100390411 : -897645243;
                  if (below != 0) {
                     continue;
                  }
                  break;
               }
            default:
               // Any unrecognized selector falls back to a fixed state instead of leaving the
               // loop.
               state = -897645243;
               continue;
         }
         state = -2079636786;
      }
   }

   /**
    * Stores the mismatching hashes and then the parsed certificates, each under a decoded tag
    * followed by the branch suffix. If a certificate fails to parse, the error is reported and the
    * certificate list is not stored, while the hash list already stored remains.
    */
   public final void logMismatch(String headerMessage, Signature[] certificates, List<String> signatureHashes) {
      try {
          byte[] mismatchTagB = new byte[]{};
          unscramble(mismatchTagB, new byte[]{});
          String mismatchTag = new String(mismatchTagB, StandardCharsets.UTF_8).intern();
          String fullMessage = mismatchTag + headerMessage;
         this.putStringList(fullMessage, signatureHashes);
         List<X509Certificate> certificateList = new ArrayList<>();

         for (Signature signature : certificates) {
            X509Certificate certificate = toCertificate(signature);

           certificateList.add(certificate);
         }

          byte[] extrasTagB = new byte[]{};
          unscramble(extrasTagB, new byte[]{});
          String extrasTag = new String(extrasTagB, StandardCharsets.UTF_8).intern();
          String fullExtrasMessage = extrasTag + headerMessage;
         this.putCertificateList(fullExtrasMessage, certificateList);
      } catch (Exception e) {
          byte[] errorB = new byte[]{};
          unscramble(errorB, new byte[]{});
          String errorMessage = new String(errorB, StandardCharsets.UTF_8).intern();
         this.reportError(errorMessage, e.getMessage());
      }

   }

    @Override
    public void performCheck(Context context) {
        runAllChecks(context);
    }

    /**
     * The digest algorithm name is decoded at runtime. A missing algorithm is wrapped in
     * SignatureHashException with code -8884 and the original cause, so callers only handle that
     * one type.
     */
    public static byte[] computeDigest(byte[] data) throws SignatureHashException {
       byte[] hashedBytes;
       try {
           byte[] algorithmB = new byte[]{};
           unscramble(algorithmB, new byte[]{});
           String algorithm = new String(algorithmB, StandardCharsets.UTF_8).intern();
           MessageDigest digest = MessageDigest.getInstance(algorithm);
         hashedBytes = digest.digest(data);
      } catch (NoSuchAlgorithmException e) {
          byte[] errorMessageB = new byte[]{};
          unscramble(errorMessageB, new byte[]{});
          String errorMessage = new String(errorMessageB, StandardCharsets.UTF_8).intern();
         throw new SignatureHashException(-8884, errorMessage, e);
      }

      return hashedBytes;
   }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
