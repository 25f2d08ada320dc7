/*
 * Checks and requests three Android runtime permissions (writing external storage, reading
 * accounts, fine location) and shows localized toasts that name the missing ones. A static
 * activity reference stored by setContext is the context for every check, request and settings
 * launch, so setContext has to run before the static methods can do useful work.
 * confirmPermissions collects each ungranted permission, shows a toast when any of them calls for
 * a rationale, and requests them all together under request code 900. onRequestPermissionsResult
 * handles that code, and a denial that no longer allows a rationale gets a toast and the app's
 * settings page.
 */
package com.android.game;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Only setContext and onRequestPermissionsResult are instance methods; every other method is
 * static and reads the shared activity reference directly.
 */
public class PermissionsManager {
    static final boolean ENABLED = true;
    /**
     * Request codes passed to ActivityCompat.requestPermissions; the platform hands the same code
     * back to the result callback, so 901 to 903 mark single-permission requests and 900 marks the
     * batch sent by requestMultiplePermissions.
     */
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 901;
    private static final int GET_ACCOUNTS_REQUEST_CODE = 902;
    private static final int ACCESS_FINE_LOCATION_REQUEST_CODE = 903;
    private static final int MULTIPLE_PERMISSIONS_REQUEST_CODE = 900;

    /**
     * Platform permission names, used both as the values sent in requests and as the strings
     * getFriendlyNameForPermission compares against to pick a display name.
     */
    public static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    public static final String GET_ACCOUNTS = "android.permission.GET_ACCOUNTS";
    public static final String ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";

    /**
     * Integer codes accepted by hasUserGrantedPermission and requestPermission; 1, 2 and 3 select
     * storage, accounts and location, and any other value matches no case.
     */
    private static final int kPermissionWriteExternalStorage = 0x1;
    private static final int kPermissionGetAccounts = 0x2;
    private static final int kPermissionAccessFineLocation = 0x3;

    /**
     * Created lazily by sharedManager and reused afterwards; nothing here resets it.
     */
    static PermissionsManager INSTANCE = null;

    PermissionsManager() {}

    /**
     * Returns the one shared instance, creating it on the first call; later calls get the same
     * object.
     */
    public static PermissionsManager sharedManager() {
        PermissionsManager.INSTANCE = ( PermissionsManager.INSTANCE != null ) ? PermissionsManager.INSTANCE
                : new PermissionsManager();
        return PermissionsManager.INSTANCE;
    }

    /**
     * Activity used as the Context for permission checks, requests and the settings intent, and as
     * the source of the current language; it stays null until setContext is called.
     */
    static GameActivity MAIN_INSTANCE = null;

    /**
     * Although this is an instance method, it writes the static field, so every static method sees
     * the value no matter which instance was used.
     */
    public void setContext(GameActivity context) {
        PermissionsManager.MAIN_INSTANCE = context;
    }

    /**
     * Returns the text for a key in the activity's current language. The whole language table is
     * rebuilt on every call, then the language code picks one table; an unknown code falls back to
     * the "en" table, and a key missing from the chosen table yields an empty string. Example:
     * language "pt-BR" with key "location" gives "LOCALIZAÇÃO", while "ru" with key "storage"
     * gives "Storage". Any exception, such as a null activity before setContext, is printed and
     * also yields an empty string.
     */
    private static String getTranslationForText(String value) {
        String str = "";
        try {
            String lang = PermissionsManager.MAIN_INSTANCE.getCurrentLanguage();

            // Maps a language code to that language's key-to-text table; lookups are exact string
            // matches, so the code from getCurrentLanguage has to be spelled like these keys, e.g.
            // "pt-BR" or "zhs".
            HashMap<String, HashMap<String, String>> langDict = new HashMap<String, HashMap<String, String>>();

            HashMap<String, String> intDict = new HashMap<String, String>();
            // Templates message_1 to message_3 carry one, two or three placeholders [x], [y], [z];
            // the number in the key is how many permission names the caller fills in, so each
            // language table needs all three keys with matching placeholders.
            intDict.put("message_1", "Permissions required to play Amateur Surgeon: [x]");
            intDict.put("message_2", "Permissions required to play Amateur Surgeon: [x] and [y]");
            intDict.put("message_3", "Permissions required to play Amateur Surgeon: [x], [y] and [z]");

            // Short display names that go into the placeholders, looked up through
            // getFriendlyNameForPermission.
            intDict.put("storage", "Storage");
            intDict.put("contacts", "Contacts");
            intDict.put("location", "Location");

            langDict.put("en", intDict);

            HashMap<String, String> frLangDict = new HashMap<String, String>();
            frLangDict.put("message_1", "Autorisation requise pour Amateur Surgeon 4\u00a0: [x]");
            frLangDict.put("message_2", "Autorisation requise pour Amateur Surgeon 4\u00a0: [x], [y]");
            frLangDict.put("message_3", "Autorisation requise pour Amateur Surgeon 4\u00a0: [x], [y], [z]");

            frLangDict.put("storage", "Stockage");
            frLangDict.put("contacts", "Contacts");
            frLangDict.put("location", "Position");

            langDict.put("fr", frLangDict);

            HashMap<String, String> itLangDict = new HashMap<String, String>();
            itLangDict.put("message_1", "Autorizzazione richiesta per Amateur Surgeon 4: [x]");
            itLangDict.put("message_2", "Autorizzazione richiesta per Amateur Surgeon 4: [x], [y]");
            itLangDict.put("message_3", "Autorizzazione richiesta per Amateur Surgeon 4: [x], [y], [z]");

            itLangDict.put("storage", "Archivio");
            itLangDict.put("contacts", "Contatti");
            itLangDict.put("location", "Posizione");

            langDict.put("it", itLangDict);

            HashMap<String, String> deLangDict = new HashMap<String, String>();
            deLangDict.put("message_1", "Zugriff benötigt für Amateur Surgeon 4: [x]");
            deLangDict.put("message_2", "Zugriff benötigt für Amateur Surgeon 4: [x], [y]");
            deLangDict.put("message_3", "Zugriff benötigt für Amateur Surgeon 4: [x], [y], [z]");

            deLangDict.put("storage", "Speicher");
            deLangDict.put("contacts", "Kontakte");
            deLangDict.put("location", "Standort");

            langDict.put("de", deLangDict);

            HashMap<String, String> esLangDict = new HashMap<String, String>();
            esLangDict.put("message_1", "Amateur Surgeon 4 necesita permiso para acceder a: [x]");
            esLangDict.put("message_2", "Amateur Surgeon 4 necesita permiso para acceder a: [x], [y]");
            esLangDict.put("message_3", "Amateur Surgeon 4 necesita permiso para acceder a: [x], [y], [z]");

            esLangDict.put("storage", "almacenamiento");
            esLangDict.put("contacts", "contactos");
            esLangDict.put("location", "ubicación");

            langDict.put("es", esLangDict);

            HashMap<String, String> zhsLangDict = new HashMap<String, String>();
            zhsLangDict.put("message_1", "Amateur Surgeon 4所需权限：[x]");
            zhsLangDict.put("message_2", "Amateur Surgeon 4所需权限：[x]、[y]");
            zhsLangDict.put("message_3", "Amateur Surgeon 4所需权限：[x]、[y]、[z]");

            zhsLangDict.put("storage", "存储");
            zhsLangDict.put("contacts", "联系人");
            zhsLangDict.put("location", "地点");

            langDict.put("zhs", zhsLangDict);

            HashMap<String, String> zhtLangDict = new HashMap<String, String>();
            zhtLangDict.put("message_1", "Amateur Surgeon 4所需權限：[x]");
            zhtLangDict.put("message_2", "Amateur Surgeon 4所需權限：[x]、[y]");
            zhtLangDict.put("message_3", "Amateur Surgeon 4所需權限：[x]、[y]、[z]");

            zhtLangDict.put("storage", "存儲");
            zhtLangDict.put("contacts", "通訊錄");
            zhtLangDict.put("location", "地點");

            langDict.put("zht", zhtLangDict);

            HashMap<String, String> koLangDict = new HashMap<String, String>();
            koLangDict.put("message_1", "Amateur Surgeon 4 플레이에 필요한 허가: [x]");
            koLangDict.put("message_2", "Amateur Surgeon 4 플레이에 필요한 허가: [x], [y]");
            koLangDict.put("message_3", "Amateur Surgeon 4 플레이에 필요한 허가: [x], [y], [z]");

            koLangDict.put("storage", "저장 공간");
            koLangDict.put("contacts", "연락처");
            koLangDict.put("location", "위치 정보");

            langDict.put("ko", koLangDict);

            HashMap<String, String> jaLangDict = new HashMap<String, String>();
            jaLangDict.put("message_1", "Amateur Surgeon 4にアクセス権限を与えてください: [x]");
            jaLangDict.put("message_2", "Amateur Surgeon 4にアクセス権限を与えてください: [x]、[y]");
            jaLangDict.put("message_3", "Amateur Surgeon 4にアクセス権限を与えてください: [x]、[y]、[z]");

            jaLangDict.put("storage", "ストーレージ");
            jaLangDict.put("contacts", "連絡先");
            jaLangDict.put("location", "位置情報");

            langDict.put("ja", jaLangDict);

            HashMap<String, String> ptLangDict = new HashMap<String, String>();
            ptLangDict.put("message_1", "Permissões necessárias para jogar Amateur Surgeon: [x]");
            ptLangDict.put("message_2", "Permissões necessárias para jogar Amateur Surgeon: [x] e [y]");
            ptLangDict.put("message_3", "Permissões necessárias para jogar Amateur Surgeon: [x], [y] e [z]");

            ptLangDict.put("storage", "ARMAZENAMENTO");
            ptLangDict.put("contacts", "CONTATOS");
            ptLangDict.put("location", "LOCALIZAÇÃO");

            langDict.put("pt-BR", ptLangDict);

            // HashMap.containsKey accepts null, so a null language code also takes the English
            // branch.
            if (langDict.containsKey(lang)) {
                HashMap<String, String> langDictValue = langDict.get(lang);
                if (langDictValue.containsKey(value)) {
                    str = langDictValue.get(value);
                }
            } else {
                HashMap<String, String> langDictValue = langDict.get("en");
                if (langDictValue.containsKey(value)) {
                    str = langDictValue.get(value);
                }
            }
        } catch (Exception e) {
            str = "";
            e.printStackTrace();
        }

        return str;
    }

    /**
     * Maps one of the three permission strings to its translated display name; any other string
     * gives an empty string, and a null argument throws on equals, is caught, and also gives an
     * empty string.
     */
    public static String getFriendlyNameForPermission(String permission) {
        try {
            if (permission.equals(PermissionsManager.WRITE_EXTERNAL_STORAGE))
                return PermissionsManager.getTranslationForText("storage");
            else if (permission.equals(PermissionsManager.GET_ACCOUNTS))
                return PermissionsManager.getTranslationForText("contacts");
            else if (permission.equals(PermissionsManager.ACCESS_FINE_LOCATION))
                return PermissionsManager.getTranslationForText("location");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reports whether the permission behind an integer code is currently granted. Only an exact
     * PERMISSION_GRANTED result returns true; a denied result, an unknown code or an exception
     * during the check all fall through to false. Example: code 2 checks GET_ACCOUNTS, while code
     * 4 returns false without checking anything.
     */
    public static boolean hasUserGrantedPermission(int permission) {

        switch (permission) {
            case kPermissionWriteExternalStorage: {
                try {
                    int result = ContextCompat.checkSelfPermission(PermissionsManager.MAIN_INSTANCE,
                            PermissionsManager.WRITE_EXTERNAL_STORAGE);
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case kPermissionGetAccounts: {
                try {
                    int result = ContextCompat.checkSelfPermission(PermissionsManager.MAIN_INSTANCE,
                            PermissionsManager.GET_ACCOUNTS);
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case kPermissionAccessFineLocation: {
                try {
                    int result = ContextCompat.checkSelfPermission(PermissionsManager.MAIN_INSTANCE,
                            PermissionsManager.ACCESS_FINE_LOCATION);
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            default:
                break;
        }

        return false;
    }

    /**
     * Builds the list of ungranted permissions, may show a toast naming them, and then requests
     * them. Permissions are checked in a fixed order, storage then accounts then location, and
     * both branches of each rationale test append the permission, so the rationale result only
     * decides whether the toast appears, not what gets requested.
     */
    public static void confirmPermissions() {
        Log.d("GameActivity","PermissionsManager::confirmPermissions\n");
        try {
            // set when any missing permission needs a rationale shown to the user
            boolean shouldRequestPermissions = false;
            // Sized for the three permissions checked below; permissionCount is both the next free
            // slot and, afterwards, the number of filled entries.
            String[] tempPermissions = new String[3];

            int permissionCount = 0;

            // check permission
            int WritePermission = ContextCompat.checkSelfPermission(PermissionsManager.MAIN_INSTANCE,
                    PermissionsManager.WRITE_EXTERNAL_STORAGE);
            int ReadAccountPermission = ContextCompat.checkSelfPermission(PermissionsManager.MAIN_INSTANCE,
                    PermissionsManager.GET_ACCOUNTS);
            int LocationPermission = ContextCompat.checkSelfPermission(PermissionsManager.MAIN_INSTANCE,
                    PermissionsManager.ACCESS_FINE_LOCATION);

            // A permission that is already granted is skipped here and never appears in the toast
            // or the request.
            if (WritePermission != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(PermissionsManager.MAIN_INSTANCE,
                        PermissionsManager.WRITE_EXTERNAL_STORAGE)) {
                    shouldRequestPermissions = true;
                    tempPermissions[permissionCount] = PermissionsManager.WRITE_EXTERNAL_STORAGE;
                    permissionCount++;
                } else {
                    tempPermissions[permissionCount] = PermissionsManager.WRITE_EXTERNAL_STORAGE;
                    permissionCount++;
                }
            }
            if (ReadAccountPermission != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(PermissionsManager.MAIN_INSTANCE,
                        PermissionsManager.GET_ACCOUNTS)) {
                    shouldRequestPermissions = true;
                    tempPermissions[permissionCount] = PermissionsManager.GET_ACCOUNTS;
                    permissionCount++;
                } else {
                    tempPermissions[permissionCount] = PermissionsManager.GET_ACCOUNTS;
                    permissionCount++;
                }
            }
            if (LocationPermission != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(PermissionsManager.MAIN_INSTANCE,
                        PermissionsManager.ACCESS_FINE_LOCATION)) {
                    shouldRequestPermissions = true;
                    tempPermissions[permissionCount] = PermissionsManager.ACCESS_FINE_LOCATION;
                    permissionCount++;

                } else {
                    tempPermissions[permissionCount] = PermissionsManager.ACCESS_FINE_LOCATION;
                    permissionCount++;
                }
            }

            // Drops the unused slots. Example: storage granted, accounts and location not granted
            // gives the two-entry array GET_ACCOUNTS, ACCESS_FINE_LOCATION with a count of 2.
            String[] permissions = Arrays.copyOf(tempPermissions, permissionCount);

            // True only if at least one ungranted permission needs a rationale, which also
            // guarantees that permissions has at least one entry, so permissions[0] and the key
            // "message_" plus a count from 1 to 3 are valid below.
            if (shouldRequestPermissions) {
                final int permissionsNeeded = permissionCount;
                // Display names are resolved here on the calling thread; the slots for missing
                // second or third permissions stay empty strings.
                final String firstPermission = PermissionsManager.getFriendlyNameForPermission(permissions[0]);

                String secondPermission = "";
                if (permissions.length > 1) {
                    secondPermission = PermissionsManager.getFriendlyNameForPermission(permissions[1]);
                }

                String thirdPermission = "";
                if (permissions.length > 2) {
                    thirdPermission = PermissionsManager.getFriendlyNameForPermission(permissions[2]);
                }

                // Copied into final locals because the anonymous Runnable can only capture
                // effectively final variables.
                final String secondPermissionForToast = secondPermission;
                final String thirdPermissionForToast = thirdPermission;

                // The toast is built and shown on the UI thread through GameActivity.INSTANCE, not
                // through the activity stored by setContext. Continuing the example above, the
                // English message_2 template gets Contacts for [x] and Location for [y].
                GameActivity.INSTANCE.runOnUiThread(new Runnable() {
                    public void run() {
                        String message = PermissionsManager.getTranslationForText("message_" + permissionsNeeded);

                        message = message.replace("[x]", firstPermission);

                        // Only the placeholders that the chosen template contains are replaced.
                        if (permissionsNeeded > 1) {
                            message = message.replace("[y]", secondPermissionForToast);
                        }

                        if (permissionsNeeded > 2) {
                            message = message.replace("[z]", thirdPermissionForToast);
                        }

                        Toast toast = Toast.makeText(GameActivity.INSTANCE.getApplicationContext(), message,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }
            // Runs whether or not a toast was shown; when every permission is already granted the
            // array is empty and the call only logs.
            PermissionsManager.requestMultiplePermissions(permissions);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for one permission by integer code, each under its own request code from 901 to 903,
     * which onRequestPermissionsResult takes no action on. An unknown code requests nothing.
     */
    public static void requestPermission(Integer permission) {
        switch (permission) {
            case kPermissionWriteExternalStorage: {
                try {
                    ActivityCompat.requestPermissions(PermissionsManager.MAIN_INSTANCE,
                            new String[] { PermissionsManager.WRITE_EXTERNAL_STORAGE },
                            PermissionsManager.WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
                break;
            case kPermissionGetAccounts: {
                try {
                    ActivityCompat.requestPermissions(PermissionsManager.MAIN_INSTANCE,
                            new String[] { PermissionsManager.GET_ACCOUNTS },
                            PermissionsManager.GET_ACCOUNTS_REQUEST_CODE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
                break;
            case kPermissionAccessFineLocation: {
                try {
                    ActivityCompat.requestPermissions(PermissionsManager.MAIN_INSTANCE,
                            new String[] { PermissionsManager.ACCESS_FINE_LOCATION },
                            PermissionsManager.ACCESS_FINE_LOCATION_REQUEST_CODE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
                break;
            default:
                break;
        }
    }

    /**
     * Requests all given permissions in one call under request code 900, so the answer reaches the
     * first case of onRequestPermissionsResult. An empty array only logs, and exceptions are
     * printed.
     */
    public static void requestMultiplePermissions(String[] permissions) {
        try {
            if (permissions.length >= 1) {
                ActivityCompat.requestPermissions(PermissionsManager.MAIN_INSTANCE, permissions,
                        PermissionsManager.MULTIPLE_PERMISSIONS_REQUEST_CODE);
            } else {
                Log.d("GameActivity","PermissionsManager::requestMultiplePermissions No permissions specified.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the system details page for this app's package, using the stored activity both for the
     * package name and to start the new activity. An exception, for example with no stored
     * activity, is printed and ignored.
     */
    public static void showApplicationSettings() {
        try {
            Intent intent = new Intent();
            // With the "package:" URI below, it opens this app's own details page, where denied
            // permissions can be granted by hand.
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", PermissionsManager.MAIN_INSTANCE.getPackageName(), null);
            intent.setData(uri);
            PermissionsManager.MAIN_INSTANCE.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards to the stored activity's own onPermissionsAccepted; a failure there is printed and
     * swallowed.
     */
    public static void onPermissionsAccepted() {
        try {
            PermissionsManager.MAIN_INSTANCE.onPermissionsAccepted();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles permission results by request code; only the batch code 900 is acted on. The two
     * arrays are read by index in parallel, so permissions[i] names the result in grantResults[i],
     * and an empty grantResults array leaves everything untouched.
     */
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case MULTIPLE_PERMISSIONS_REQUEST_CODE: {

                try {
                    if (grantResults.length > 0) {

                        boolean allPermissionsGranted = true;

                        // Example: results GRANTED, DENIED with rationale, DENIED without
                        // rationale mean that only the third permission gets a toast and a
                        // settings launch, and the warning is logged once after the loop. Each
                        // permission denied without rationale opens the settings page again, so
                        // two such denials open it twice.
                        for (int i = 0; i < grantResults.length; ++i) {
                            String permission = permissions[i];

                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                continue;
                            }
                            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                                allPermissionsGranted = false;

                                // denied with "don't ask again": point the user to the app settings
                                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                                        PermissionsManager.MAIN_INSTANCE, permission);
                                if (!showRationale) {

                                    // The toast uses the single-name template message_1 even when
                                    // several permissions were denied, giving one toast per
                                    // permission.
                                    final String permissionForDialog = permission;
                                    GameActivity.INSTANCE.runOnUiThread(new Runnable() {
                                        public void run() {
                                            String message = PermissionsManager.getTranslationForText("message_1");
                                            message = message.replace("[x]",
                                                    PermissionsManager.getFriendlyNameForPermission(permissionForDialog));

                                            Toast toast = Toast.makeText(GameActivity.INSTANCE.getApplicationContext(),
                                                    message, Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    });

                                    PermissionsManager.showApplicationSettings();
                                }
                            } else if (grantResults.length > 0) {
                                allPermissionsGranted = false;
                            } else {

                                allPermissionsGranted = false;
                            }
                        }

                        // Only logs; nothing in this method retries the request or calls
                        // onPermissionsAccepted.
                        if (!allPermissionsGranted) {
                            Log.d("GameActivity","PermissionsManager::onRequestPermissionsResult WARNING Not all permissions were granted!");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
                break;
            case WRITE_EXTERNAL_STORAGE_REQUEST_CODE:
                // single permission results need no handling
                break;
            case GET_ACCOUNTS_REQUEST_CODE:
                break;
            case ACCESS_FINE_LOCATION_REQUEST_CODE:
                break;
            default:
                break;
        }
    }
}
