/*
 * Backs up and restores a byte payload as one named file in Google Drive, using the first
 * com.google account on the device. The constructor builds the Drive service only when such an
 * account exists, and each operation checks for that service first. saveToDrive and loadDrive run
 * their network calls on a new thread. Each looks the file up by name across all listing pages,
 * then either creates or updates it, or downloads it and decrypts it through FileCipher. Results
 * reach the user as toasts posted to the UI thread. An authorisation request is handed to
 * MainActivity through startActivityForResult, so the Context must be a MainActivity.
 */
package org.vallador.bookmarkapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class GoogleDrive {
    /**
     * Stays null when the device has no com.google account. The save and restore paths check for
     * that and show a failure toast.
     */
    private Drive service = null;
    private GoogleAccountCredential credential = null;
    private Handler handler;
    private byte[] input;
    private String fileName;
    private Context context;

    public GoogleDrive(Context context) {
        // The Handler binds to the constructing thread's Looper, so the object must be built on a
        // thread with a Looper, such as the UI thread, for the authorisation posts to run there.
        handler = new Handler();
        this.context = context;
        // ディバイスの持つAccountの取得
        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccountsByType("com.google");

        if (accounts.length != 0) {
            // 先頭のアカウントを使う
            String accountName = accounts[0].name;
            if (accountName != null) {
                // Requests the full Drive scope for the first account found.
                this.credential = GoogleAccountCredential.usingOAuth2(context,
                        Arrays.asList(DriveScopes.DRIVE));
                credential.setSelectedAccountName(accountName);
                service = getDriveService(credential);
            }
        }
    }

    /**
     * Google Drive用サービスオブジェクトを取得
     * @param credential 認証
     * @return Drive
     */
    private Drive getDriveService(GoogleAccountCredential credential) {
        // The API root URL can be overridden through the PREFKEY_DRIVE_ROOT_URL preference and
        // falls back to the library's default root.
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setRootUrl(PreferenceManager.getDefaultSharedPreferences(context)
                        .getString(Const.PREFKEY_DRIVE_ROOT_URL, Drive.DEFAULT_ROOT_URL))
                .build();
    }

    /**
     * データをドライブに保存
     * @param fileName ファイル名
     * @param input 保存データ
     */
    public void saveToDrive(String fileName, byte[] input){
        this.fileName = fileName;
        this.input = input;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Without a com.google account there is no service to save with.
                if (service == null) {
                    showToast(context.getString(R.string.msg_backup_ng));
                    return;
                }
                try {
                    String oldFileId = null;
                    String pageToken = null;
                    do {
                        // Walks every page of the listing until no next-page token is returned. If
                        // several files share the name, the last one listed wins.
                        FileList result=service.files().list().setPageToken(pageToken).execute();
                        for (File file : result.getFiles()) {
                            if(fileName.equals(file.getName())){
                                oldFileId = file.getId();
                            }
                        }
                        pageToken = result.getNextPageToken();
                    } while (pageToken != null);

                    File body = new File();
                    body.setName(fileName);
                    body.setMimeType("application/octet-stream");
                    ByteArrayContent content = new ByteArrayContent("application/octet-stream", input);

                    // A first backup creates a new file. Later ones overwrite the content of the
                    // matching file, keeping its id.
                    if(oldFileId==null) {
                        service.files().create(body, content).execute();
                        showToast("saved");
                    }else{
                        service.files().update(oldFileId,body,content).execute();;
                        showToast("saved");
                    }
                } catch (UserRecoverableAuthIOException e) {
                    // The recoverable auth error is caught ahead of the general IOException so the
                    // consent screen can be shown. Its intent is launched on the Handler's thread,
                    // and the result comes back to MainActivity under REQUEST_AUTHORIZATION.
                    showToast(e.getMessage());
                    final Intent intent = e.getIntent();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity)context).startActivityForResult(intent, MainActivity.REQUEST_AUTHORIZATION);
                        }
                    });
                } catch (IOException e) {
                    showToast(e.getMessage());
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }
    /**
     * Googleドライブからデータを復元する
     * @param fileName Googleドライブ上のファイル名
     * @param output 復元データの出力ストリーム
     */
    public void loadDrive(String fileName, OutputStream output){
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // downloadFile returns null when there is no service, no matching file or an
                    // I/O error. In those cases nothing is copied and recoveryDriveEnd is not
                    // called.
                    InputStream input = downloadFile(fileName);
                    if(input!=null){
                        // The stream is decrypted while it is copied into the caller's output.
                        Util.copyFile(input, output);
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity)context).recoveryDriveEnd();
                            }
                        });
                        showToast("Restore data");
                    }
                } catch (UserRecoverableAuthIOException e) {
                    // downloadFile rethrows this error so the consent screen is launched here.
                    // REQUEST_AUTHORIZATION_LOAD marks the request as coming from a restore.
                    showToast(e.getMessage());
                    final Intent intent = e.getIntent();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity)context).startActivityForResult(intent, MainActivity.REQUEST_AUTHORIZATION_LOAD);
                        }
                    });
                } catch (IOException e) {
                    showToast(e.getMessage());
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * Googleドライブ上のデータを復号し、インプットストリームを返す
     * @param fileName 復元ファイル名
     * @return 復元したInputStream
     */
    public InputStream downloadFile(String fileName) throws UserRecoverableAuthIOException{
        InputStream decrypted=null;
        String fileId =null;
        // Without a com.google account there is no service to restore from.
        if (service == null) {
            showToast(context.getString(R.string.msg_recovery_ng));
            return null;
        }
        try {
            String pageToken = null;
            do {
                FileList result = service.files().list().setPageToken(pageToken).execute();
                for (File file : result.getFiles()) {
                    if(fileName.equals(file.getName())){
                        fileId = file.getId();
                    }
                }
                pageToken = result.getNextPageToken();
            } while (pageToken != null);
            if(fileId==null){
                showToast("No backup data found");
            }else{
                // alt=media asks Drive for the file's bytes rather than its metadata. The content
                // stream is wrapped by FileCipher.decodeStream, so nothing is decrypted until the
                // caller reads, and a null from that wrapper is returned as is.
                decrypted = FileCipher.decodeStream(service.files().get(fileId).setAlt("media").executeMedia().getContent());
            }
        }catch (UserRecoverableAuthIOException e){
            //呼び元で再認証
            throw e;
        } catch (IOException e) {
            showToast(e.getMessage());
            e.printStackTrace();
        }
        return decrypted;
    }

    /**
     * Can be called from the worker threads above because the toast is shown through
     * runOnUiThread. The context must be an Activity.
     */
    public void showToast(final String toast) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
