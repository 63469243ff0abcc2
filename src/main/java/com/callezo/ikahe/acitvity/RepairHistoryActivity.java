/*
 * Shows repair orders split into not-yet-repaired and repaired lists on two list views, switched
 * by a pair of tab labels. The "from" intent extra selects type 1, queried by the stored repairId,
 * or type 2, queried by the stored id. Any other value leaves type at -1 and sends no useid.
 * initView wires the views once, while initData runs from onResume, so the lists reload whenever
 * the screen returns, including after RepairInfoActivity. Tapping a row opens RepairInfoActivity
 * with the type, a fixed flag and the order's id, model, date and description.
 */
package com.callezo.ikahe.acitvity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.callezo.ikahe.R;
import com.callezo.ikahe.util.Constant;
import com.callezo.ikahe.adapter.FixListAdapter;
import com.callezo.ikahe.bean.Pgd;
import com.callezo.ikahe.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RepairHistoryActivity extends Activity {
    private Context context;
    private ListView lv_unfix;
    private ListView lv_fixed;
    private TextView tv_unfix;
    private TextView tv_fixed;
    /**
     * Rebuilt on every non-empty load; the row listeners read this field at tap time, so a
     * position always indexes the same list its adapter was given.
     */
    private List<Pgd> unfix;
    private List<Pgd> fixed;
    private FixListAdapter unfixAdapter;
    private FixListAdapter fixedAdapter;
    /**
     * 1 for "repair", 2 for "user", -1 otherwise; sent to the server and passed on to
     * RepairInfoActivity.
     */
    private Integer type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repairhistory);
        context = this;

        // Stays -1 when the extra matches neither value.
        type = -1;
        if (getIntent().getStringExtra("from").equals("repair")) {
            type = 1;
        } else if (getIntent().getStringExtra("from").equals("user")) {
            type = 2;
        }
        initView();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes both lists each time the activity comes
        // back to the foreground.
        initData();
    }

    private void initView() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_unfix = (TextView) findViewById(R.id.tv_unfix);
        tv_fixed = (TextView) findViewById(R.id.tv_fixed);

        // These listeners use lv_unfix and lv_fixed, which are assigned at the end of initView.
        // That order works because a click can only be handled after initView has returned.
        tv_unfix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lv_unfix.setVisibility(View.VISIBLE);
                // The tabs mirror each other: the unfix label uses the right-hand drawables and
                // the fixed label the left-hand ones, and each click shows one list and hides the
                // other.
                tv_unfix.setBackgroundResource(R.drawable.bg_right_selected);

                lv_fixed.setVisibility(View.GONE);
                tv_fixed.setBackgroundResource(R.drawable.bg_left_unselect);

            }
        });

        tv_fixed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lv_unfix.setVisibility(View.GONE);
                tv_unfix.setBackgroundResource(R.drawable.bg_right_unselect);

                lv_fixed.setVisibility(View.VISIBLE);
                tv_fixed.setBackgroundResource(R.drawable.bg_left_selected);


            }
        });

        lv_unfix = (ListView) findViewById(R.id.lv_unfix);


        lv_fixed = (ListView) findViewById(R.id.lv_fixed);
    }

    private void initData() {
        new AsyncTask<Void, Void, String>() {
            private Dialog dialog;

            @Override
            protected String doInBackground(Void... params) {
                try {
                    // type is always sent, while useid is added only for types 1 and 2, each from
                    // a different stored key.
                    String url = Constant.BASE_URL + "queryWxd.action?type=" + String.valueOf(type);

                    if (type == 1) {
                        url += "&useid=" + SharedPreferencesUtil.getData(context, "repairId", -1);
                    } else if (type == 2) {
                        url += "&useid=" + SharedPreferencesUtil.getData(context, "id", -1);
                    }
                    System.out.println(url);
                    HttpGet httpGet = new HttpGet(url);
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpResponse httpResponse = httpClient.execute(httpGet);

                    // Any exception falls through to return null, which onPostExecute reports as a
                    // fetch failure.
                    return EntityUtils.toString(httpResponse.getEntity());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog = new Dialog(context, R.style.NoTitleDialog);
                dialog.setContentView(R.layout.dialog_progress);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // The dialog is dismissed before parsing, so a parse error still leaves no dialog
                // on screen.
                dialog.dismiss();
                try {
                    if (s != null) {
                        // A null pgdlist and an empty array both clear the lists and show the same
                        // "no information" toast. A null body instead shows the fetch-failure
                        // toast.
                        if (!new JSONObject(s).isNull("pgdlist")) {
                            JSONArray ja = new JSONObject(s).getJSONArray("pgdlist");
                            if (ja.length() > 0) {
                                // Fresh lists on each load keep rows from a previous load from
                                // piling up.
                                fixed = new ArrayList<Pgd>();
                                unfix = new ArrayList<Pgd>();
                                for (int i = 0; i < ja.length(); i++) {
                                    JSONObject jo = ja.getJSONObject(i);

                                    Pgd p = new Pgd();
                                    // Every field is required; a missing one throws into the
                                    // catch, leaving the adapters from the previous load in place.
                                    p.id = jo.getInt("id");
                                    p.mode = jo.getString("mode");
                                    p.zt = jo.getInt("zt");
                                    p.wxzt = jo.getString("wxzt");
                                    p.userId = jo.getInt("userId");
                                    p.wxyId = jo.getInt("wxyId");
                                    p.shzt = jo.getInt("shzt");
                                    p.zjtb = jo.getString("zjtb");
                                    p.username = jo.getString("username");
                                    p.miaos = jo.getString("miaos");
                                    p.pgdh = jo.getString("pgdh");
                                    p.wxynaame = jo.getString("wxynaame");
                                    // Keeps only the text before the first 'T'; a value with no
                                    // 'T' is kept whole.
                                    p.creatDate = jo.getString("creatDate").split("T")[0];

                                    // "1" = repaired, "0" = not yet repaired
                                    if (p.wxzt.equals("1")) {
                                        // Orders with any wxzt other than "1" or "0" go into
                                        // neither list.
                                        fixed.add(p);
                                    } else if (p.wxzt.equals("0")) {
                                        unfix.add(p);
                                    }

                                }

                                // Adapters are created after the loop, so each receives its
                                // complete list.
                                unfixAdapter = new FixListAdapter(unfix, context);
                                lv_unfix.setAdapter(unfixAdapter);

                                fixedAdapter = new FixListAdapter(fixed, context);
                                lv_fixed.setAdapter(fixedAdapter);
                                // The listeners are set again on every load; they read the current
                                // unfix and fixed fields at tap time.
                                lv_unfix.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        Pgd p = unfix.get(position);
                                        Intent intent = new Intent(RepairHistoryActivity.this, RepairInfoActivity.class);
                                        intent.putExtra("type", type);
                                        // The fixed flag tells RepairInfoActivity which tab the
                                        // row came from, and "buy" carries the trimmed creatDate.
                                        intent.putExtra("fixed", false);
                                        intent.putExtra("id", p.id);
                                        intent.putExtra("model", p.mode);
                                        intent.putExtra("buy", p.creatDate);
                                        intent.putExtra("content", p.miaos);
                                        startActivity(intent);
                                    }
                                });
                                lv_fixed.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        Pgd p = fixed.get(position);
                                        Intent intent = new Intent(RepairHistoryActivity.this, RepairInfoActivity.class);
                                        intent.putExtra("type", type);
                                        intent.putExtra("fixed", true);
                                        intent.putExtra("id", p.id);
                                        intent.putExtra("model", p.mode);
                                        intent.putExtra("buy", p.creatDate);
                                        intent.putExtra("content", p.miaos);
                                        startActivity(intent);
                                    }
                                });
                            } else {
                                // Removing the adapters clears rows left over from an earlier
                                // load.
                                lv_unfix.setAdapter(null);
                                lv_fixed.setAdapter(null);
                                Toast.makeText(context, "当前没有维修信息", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            lv_unfix.setAdapter(null);
                            lv_fixed.setAdapter(null);
                            Toast.makeText(context, "当前没有维修信息", Toast.LENGTH_LONG).show();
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
