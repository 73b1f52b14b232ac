package ru.solnovik.easystarttext.view.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import ru.solnovik.easystarttext.R;
import ru.solnovik.easystarttext.service.LocalContext;
import ru.solnovik.easystarttext.utils.MessageUtils;

abstract public class BaseActivity extends AppCompatActivity {

    protected LocalContext lContext;

    private View smsNotGrantedBlock;

    static final private int PERMISSIONS_REQ_CODE = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.lContext = LocalContext.getInstance(this.getApplicationContext());
        this.smsNotGrantedBlock = findViewById(R.id.smsNotGrantedBlock);
        super.onCreate(savedInstanceState);
    }

    public void onClickGrandSms(View view) {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_SMS
        }, PERMISSIONS_REQ_CODE);


    }

    protected void smsDialogFunction() {
        if (!this.lContext.smsIsGranted())
            return;
        Uri myUri = Uri.parse("content://sms/inbox");
        // unread messages in the inbox
        Cursor cur = this.getContentResolver().query(myUri, null, "read = 0", null, null);
        int unreadCount = cur.getCount();
        cur.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) !=
                PackageManager.PERMISSION_GRANTED) {
            this.lContext.setSmsGranted(false);
            smsNotGrantedBlock.setVisibility(View.VISIBLE);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) !=
                PackageManager.PERMISSION_GRANTED) {
            this.lContext.setSmsGranted(false);
            smsNotGrantedBlock.setVisibility(View.VISIBLE);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            this.lContext.setSmsGranted(false);
            smsNotGrantedBlock.setVisibility(View.VISIBLE);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) !=
                PackageManager.PERMISSION_GRANTED) {
            this.lContext.setSmsGranted(false);
            smsNotGrantedBlock.setVisibility(View.VISIBLE);
        } else {
            this.lContext.setSmsGranted(true);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQ_CODE) {
            boolean allowed = permissions.length > 0;
            for (int i = 0; i < permissions.length; ++i) {
                String p = permissions[i];
                int g = grantResults[i];

                if ((p.equals(Manifest.permission.SEND_SMS) || p.equals(Manifest.permission.RECEIVE_SMS) || p.equals(Manifest.permission.READ_SMS) ||
                        p.equals(Manifest.permission.READ_PHONE_STATE)) && g != PackageManager.PERMISSION_GRANTED) {
                    allowed = false;
                }
            }
            if (allowed) {
                this.lContext.setSmsGranted(true);
                this.smsNotGrantedBlock.setVisibility(View.GONE);
                MessageUtils.showLongMessage(getApplicationContext(), "Разрешения успешно получены");
            } else {
                this.lContext.setSmsGranted(false);
                this.smsNotGrantedBlock.setVisibility(View.VISIBLE);
            }
        }
    }
}
