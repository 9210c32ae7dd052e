/*
 * Serves both as the last step of creating a group and as the rename screen, chosen by the
 * "update" boolean extra. Rename calls GroupManager.updateGroup with the intent's group id and
 * unchanged image colour, then finishes. Create sends the member ids from the "usersIds" extra
 * with a random colour to GroupManager.createGroup, then returns to MainActivity. Both paths hide
 * the fab and show a ProgressView while the request runs, and restore the fab if it fails.
 */
package com.pelsarix.android.group;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelsarix.android.MainActivity;
import com.pelsarix.android.ProgressView;
import com.pelsarix.android.R;
import com.pelsarix.android.utils.ImageUtils;
import com.pelsarix.android.utils.Toaster;

import java.util.ArrayList;

public class CreateGroupNameActivity extends AppCompatActivity {

    @BindView(R.id.editText)
    EditText editText;
    @BindView(R.id.fab)
    FloatingActionButton fab;
    /**
     * A new instance is made on each submit and kept in a field so the async callbacks can hide
     * it.
     */
    private ProgressView progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group_name);
        ButterKnife.bind(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // When renaming, the current name is pre-filled; otherwise the field starts empty.
        String name = getIntent().getStringExtra("groupName");
        if(name != null){
            editText.setText(name);
        }
    }

    /**
     * The mode is re-read from the intent on every click, so one instance never switches between
     * rename and create.
     */
    public void onClick(View view) {
        boolean update = getIntent().getBooleanExtra("update", false);
        if(update){
            final String groupName = editText.getText().toString().trim();

            // A name that is blank after trimming, such as "   ", does nothing here, while the
            // create branch shows a toast for the same input.
            if(!TextUtils.isEmpty(groupName)){
                // Hiding the fab keeps a second submit from starting while the request is pending.
                fab.hide();
                progressView = new ProgressView(this);
                progressView.setText("Переименование группы...");
                progressView.show();

                String groupId = getIntent().getStringExtra("groupId");
                // The existing colour is passed back unchanged, so renaming keeps the group's
                // image.
                String color = getIntent().getStringExtra("groupImage");

                GroupManager.getInstance().updateGroup(groupId, groupName, color, new GroupManager.Callback() {
                    @Override
                    public void onSuccess() {
                        Toaster.show(CreateGroupNameActivity.this, "Успешно");
                        progressView.hide();
                        fab.show();
                        finish();
                    }

                    @Override
                    public void onFail(String cause) {
                        Toaster.show(CreateGroupNameActivity.this, "Ошибка: " + cause);
                        progressView.hide();
                        fab.show();
                    }
                });
            }

        }else{
            // The ids selected on the previous screen; getStringArrayListExtra gives null if the
            // extra is absent.
            ArrayList<String> usersIds = getIntent().getStringArrayListExtra("usersIds");
            final String groupName = editText.getText().toString().trim();

            if(!TextUtils.isEmpty(groupName)){
                fab.hide();
                progressView = new ProgressView(this);
                progressView.setText("Создание группы...");
                progressView.show();

                // A fresh random colour is stored as its string form for the new group's image.
                String color = String.valueOf(ImageUtils.getInstance().getRandomColor());
                GroupManager.getInstance().createGroup(groupName, color, usersIds, new GroupManager.Callback() {
                    @Override
                    public void onSuccess() {
                        progressView.hide();
                        Intent intent = new Intent(CreateGroupNameActivity.this, MainActivity.class);
                        // CLEAR_TOP finishes every activity above an existing MainActivity,
                        // including this one and the member picker. SINGLE_TOP hands the intent to
                        // that instance instead of recreating it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // The fab is not shown again, because this screen is cleared from the
                        // stack.
                        startActivity(intent);
                    }

                    @Override
                    public void onFail(String cause) {
                        Toaster.show(CreateGroupNameActivity.this, "Ошибка: " + cause);
                        progressView.hide();
                        fab.show();
                    }
                });

            }else{
                Toaster.show(this, "Введите название группы");
            }

        }



    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


}
