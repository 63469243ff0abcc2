/*
 * Lets the user report a fault for the device whose code arrives in the "code" intent extra. On
 * creation, initView wires the buttons and shows the code, then initData loads the fault list from
 * manualList.action on a background task and binds it through ManualAdapter. Submitting joins the
 * ids held in the shared Variable.manualList and sends them to createPgd.action, together with the
 * typed description, the stored id and username, and the device code. A non-cancelable progress
 * dialog covers the request, and only an exact success reply closes the screen.
 */
package com.callezo.ikahe.acitvity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.callezo.ikahe.R;
import com.callezo.ikahe.util.Constant;
import com.callezo.ikahe.adapter.ManualAdapter;
import com.callezo.ikahe.bean.Manual;
import com.callezo.ikahe.util.SharedPreferencesUtil;
import com.callezo.ikahe.util.Variable;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RepairActivity extends Activity {
    private Context context;
    private TextView tv_model;
    private EditText et_content;
    private ListView lv_problem;
    /**
     * Parsed fault entries; replaced with a fresh list on each successful load and handed to
     * ManualAdapter.
     */
    private List<Manual> manuals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repair);
        context = this;

        initView();
        initData();
    }

    private void initView() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_model = (TextView) findViewById(R.id.tv_model);
        // The same "code" extra shown here is also sent as zjtm when the form is submitted.
        tv_model.setText(getString(R.string.repair_model) + getIntent().getStringExtra("code"));

        et_content = (EditText) findViewById(R.id.et_content);

        lv_problem = (ListView) findViewById(R.id.lv_problem);

        findViewById(R.id.tv_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent when no problem has been chosen; a toast asks the user to pick
                // one first.
                if (Variable.manualList.size() > 0) {
                    // comma-separated ids of the selected problems
                    String problemList = "";
                    for (Integer problem : Variable.manualList) {
                        if (Variable.manualList.get(Variable.manualList.size() - 1) == problem) {
                            problemList += problem;
                        } else {
                            problemList += problem + ",";
                        }
                    }
                    // The joined id string is the task's only argument and comes back in
                    // doInBackground as problem[0].
                    new AsyncTask<String, Void, String>() {
                        private Dialog dialog;

                        @Override
                        protected String doInBackground(String... problem) {
                            String result = null;
                            try {
                                // Free-text values are URL-encoded as UTF-8; the id string is
                                // appended as is, since it holds only integers and commas.
                                String urlString = Constant.BASE_URL + "createPgd.action?useid=" +
                                        SharedPreferencesUtil.getData(context, "id", -1) +
                                        "&miaos=" + URLEncoder.encode(et_content.getText().toString(), "UTF-8") +
                                        "&username=" + URLEncoder.encode(
                                        (String) SharedPreferencesUtil.getData(context, "username", ""), "UTF-8") +
                                        "&manualid=" + problem[0] +
                                        "&zjtm=" + URLEncoder.encode(getIntent().getStringExtra("code"), "UTF-8");

                                System.out.println(urlString);

                                HttpGet request = new HttpGet(urlString);
                                HttpClient client = new DefaultHttpClient();
                                HttpResponse response = client.execute(request);
                                // Any exception while building or sending the request leaves
                                // result null, which onPostExecute reports as a failure.
                                result = EntityUtils.toString(response.getEntity());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return result;
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();

                            // The dialog cannot be cancelled by back or outside touch, so it stays
                            // up until onPostExecute dismisses it.
                            dialog = new Dialog(context, R.style.NoTitleDialog);
                            dialog.setContentView(R.layout.dialog_progress);
                            dialog.setCancelable(false);
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            super.onPostExecute(s);

                            dialog.dismiss();

                            // Success needs the body to equal this exact text; extra whitespace,
                            // extra fields or a null result all count as failure.
                            if ("{\"return\":\"success\"}".equals(s)) {
                                Toast.makeText(context, "提交成功", Toast.LENGTH_LONG).show();
                                // The screen closes only on success, so after a failure the user
                                // can edit and submit again.
                                finish();
                            } else {
                                Toast.makeText(context, "提交失败", Toast.LENGTH_LONG).show();
                            }
                        }
                    }.execute(problemList);


                } else {
                    Toast.makeText(context, "请先选择问题", Toast.LENGTH_LONG).show();
                }


            }
        });
    }

    private void initData() {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String result = null;
                try {
                    // The request has no parameters, so every device is offered the same fault
                    // list.
                    String urlString = Constant.BASE_URL + "manualList.action";

                    HttpGet request = new HttpGet(urlString);
                    HttpClient client = new DefaultHttpClient();
                    HttpResponse response = client.execute(request);
                    result = EntityUtils.toString(response.getEntity());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                try {
                    if (s != null) {
                        JSONObject jo = new JSONObject(s);
                        // A missing or null manualList key leaves the list view without an adapter
                        // and shows no toast.
                        if (!jo.isNull("manualList")) {
                            manuals = new ArrayList<Manual>();
                            JSONArray ja = jo.getJSONArray("manualList");
                            for (int i = 0; i < ja.length(); i++) {
                                Manual m = new Manual();
                                JSONObject jo1 = ja.getJSONObject(i);
                                // Each entry must have id, code and faultDescription. A missing
                                // one throws into the catch below, so no adapter is set, even for
                                // the entries parsed before it.
                                m.id = jo1.getInt("id");
                                m.code = jo1.getString("code");
                                m.faultDescription = jo1.getString("faultDescription");
                                manuals.add(m);
                            }
                            lv_problem.setAdapter(new ManualAdapter(manuals, context));

                        }

                    } else {
                        // A null result means the request threw in doInBackground.
                        Toast.makeText(context, "获取信息失败", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "获取信息失败", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();

    }
}
