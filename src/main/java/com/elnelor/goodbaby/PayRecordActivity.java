/*
 * Shows the current user's transaction records. onCreate sets a waiting hint and asks syncClient
 * for the records of the account, recordType and recordFilter held in the local database. The
 * reply comes back to resultHandler under CODE_243. handleRecords parses it into records, turns
 * each record into a two-line list row, and reports failure or the count in the hint.
 */
package com.elnelor.goodbaby;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elnelor.account.AccountTransDialog;
import com.elnelor.common.StrCls;
import com.elnelor.data.BaseClient;
import com.elnelor.data.GlobalCache;
import com.elnelor.data.LocalDatabase;
import com.elnelor.data.SyncClient;
import com.elnelor.struct.ACCOUNT_TRANS_INFO;

import java.util.ArrayList;
import java.util.List;

/** 扫码购买记录: the user's records of recordType and recordFilter from the server (reply 243). */
public class PayRecordActivity extends fsActivity {

    LocalDatabase database;
    SyncClient syncClient;

    Button btnBack;
    TextView textHint;
    ListView recordList;

    /**
     * Filled by AccountTransDialog.parseRecords; the rows are built from it in the same order.
     */
    List<ACCOUNT_TRANS_INFO> records = new ArrayList<ACCOUNT_TRANS_INFO>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_record);

        btnBack = findViewById(R.id.btnBack);
        textHint = findViewById(R.id.textHint);
        recordList = findViewById(R.id.recordList);

        btnBack.setOnClickListener(backClickListener);

        database = GlobalCache.localDatabase;
        syncClient = GlobalCache.syncClient;

        textHint.setText("正在查询...");
        syncClient.getTransRecords(database.userInfo.account, database.recordType, database.recordFilter, resultHandler);
    }

    void handleRecords(String result) {
        // An empty reply is shown as a failed connection, and the list is not touched.
        if (StrCls.isEmpty(result)) {
            textHint.setText("连接服务器失败");
            return;
        }
        // A negative result from the parser means the query failed, and no rows are shown.
        if (AccountTransDialog.parseRecords(result, records) < 0) {
            textHint.setText("查询失败");
            return;
        }

        List<String> rows = new ArrayList<String>();
        for (ACCOUNT_TRANS_INFO info : records) {
            // The first line holds the date, amount and status text; the second holds the order id
            // and remark.
            rows.add(String.format("%s  %s 元  %s\n订单号：%s  %s", info.transDate, info.amountText, AccountTransDialog.statusText(info.status), info.transId, info.remark));
        }
        recordList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        // E.g. five rows give "共 5 条记录"; zero rows give the no-records text.
        textHint.setText(rows.size() == 0 ? "没有记录" : String.format("共 %d 条记录", rows.size()));
    }

    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Only the record reply is handled; other codes are ignored.
                if (msg.what == BaseClient.CODE_243) {
                    handleRecords((String) msg.obj);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
