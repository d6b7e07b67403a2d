/*
 * Runs the bank-transfer recharge form. initData reads a PayWayModel2 from the activity intent's
 * "model" extra, collects the bank names and shows the first pay way; the bank picker dialog
 * switches selectedWay. A text watcher keeps the typed amount parsed in amount. Confirm checks
 * that amount against the selected way's range, validates the depositor name and then posts the
 * request through ApiClient. After a successful submit, the name and amount are saved to
 * preferences, and showPayWay uses them to prefill the form. The copy buttons put the displayed
 * receiving account details on the clipboard.
 */
package com.ixnetro.lot.component.ui.list;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.widget.TextViewCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnetro.base.rx.ApiCallback;
import com.ixnetro.lot.R;
import com.ixnetro.lot.component.ui.base.BaseFragment;
import com.ixnetro.lot.component.ui.dialog.TipDialog;
import com.ixnetro.lot.model.PayWay2;
import com.ixnetro.lot.model.PayWayModel2;
import com.ixnetro.lot.model.RechargeBankModel;
import com.ixnetro.lot.okhttp.ApiClient;
import com.ixnetro.lot.util.PrefsUtil;
import com.ixnetro.lot.util.TimeFormatUtil;
import com.ixnetro.lot.util.ToastHelper;
import com.ixnetro.lot.util.InputValidator;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RechargeBankFragment extends BaseFragment {
    private TextView bankNameView;                      //银行名称
    private TextView rangeView;                         //充值范围
    private TextView accountNameView;                   //账户名称
    private TextView bankNumView;                       //银行账号
    private TextView bankOpenNameView;                  //开户行名称
    private EditText amountEdit;                        //充值金额
    private EditText usernameEdit;                      //银行户名
    private LinearLayout copyNameLayout;                //复制账户名称按钮
    private LinearLayout copyAccountLayout;             //复制账号按钮
    private LinearLayout copyAddressLayout;             //复制开户行按钮
    private RelativeLayout bankInfoLayout;
    private Button confirmButton;
    /**
     * Holds each pay way's receiveBank at the same index as payWays; the picker adapter and
     * bankNameView read from it.
     */
    private String[] bankNames;
    /**
     * Index of the chosen bank, shown as checked when the picker opens.
     */
    private int selectedIndex = 0;
    private ArrayAdapter<String> bankAdapter;
    private List<PayWay2> payWays = new ArrayList<>();  //银行列表
    private PayWay2 selectedWay;
    private TextView noteView;
    private TextView userBankView;
    private PayWayModel2 payWayModel;
    private String depositor;                      //银行户名
    /**
     * Kept in step with the amount field by the text watcher; it is 0 for empty text or text
     * starting with '-' or '.'.
     */
    private Float amount;                               //充值金额

    private TipDialog resultDialog;

    @Override
    protected View createContentView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_recharge_bank, null, false);
        bankInfoLayout = view.findViewById(R.id.rl_bank_info);
        bankNameView = view.findViewById(R.id.tv_bank_name);
        rangeView = view.findViewById(R.id.tv_range);
        accountNameView = view.findViewById(R.id.tv_account_name);
        bankNumView = view.findViewById(R.id.tv_bank_num);
        bankOpenNameView = view.findViewById(R.id.tv_bank__open_name);

        amountEdit = view.findViewById(R.id.et_charge_amount);
        usernameEdit = view.findViewById(R.id.et_username);
        confirmButton = view.findViewById(R.id.btn_confirm);

        copyNameLayout = view.findViewById(R.id.ll_copy_name);
        copyAccountLayout = view.findViewById(R.id.ll_copy_account);
        copyAddressLayout = view.findViewById(R.id.ll_copy_address);
        noteView = view.findViewById(R.id.tv_note);
        userBankView = view.findViewById(R.id.tv_userbank);

        bindListeners();
        return view;
    }

    @Override
    protected void onFirstShow() {

    }

    private void bindListeners() {
        bankInfoLayout.setOnClickListener((v) -> {
            showBankPicker();
        });

        confirmButton.setOnClickListener((v) -> {
            // Checks run in order: empty amount, then the amount against the selected way's
            // inclusive range, then an empty name, then the name format, and only then the submit.
            // Example: with a range of 100 to 5000, entering 99.99 shows the range message with
            // 100.00 and 5000.00.
            if (TextUtils.isEmpty(amountEdit.getText().toString().trim())) {
                ToastHelper.show(getContext(), "请输入充值金额");
                amountEdit.requestFocus();
            } else if (amount >= selectedWay.minAmount && amount <= selectedWay.maxAmount) {
                if (TextUtils.isEmpty(usernameEdit.getText().toString().trim())) {
                    ToastHelper.show(getContext(), "请输入银行户名");
                    usernameEdit.requestFocus();
                } else if (!InputValidator.isValidRealName(usernameEdit.getText().toString().trim())) {
                    ToastHelper.show(getContext(), "请输入2-15个汉字，可输入·");
                    usernameEdit.requestFocus();
                } else {
                    depositor = usernameEdit.getText().toString().trim();
                    submitRecharge();
                }
            } else {
                ToastHelper.show(getContext(),
                        String.format(Locale.CHINA, "输入的充值金额在%.2f—%.2f之间哦", selectedWay.minAmount, selectedWay.maxAmount));
                amountEdit.requestFocus();
            }
        });

        amountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text that starts with '-' or '.' counts as 0 here; afterTextChanged then deletes
                // that leading character.
                if (s != null && s.length() > 0 && s.charAt(0) != '-' && s.charAt(0) != '.') {
                    String str = s.toString();
                    if (str.contains(".")) {
                        String[] split = str.split("\\.");
                        // Keeps at most two decimals. For "12.345" the dot is at 2, so
                        // subSequence(0, 5) gives "12.34". setText fires the watcher again, which
                        // parses the shorter text, so the return skips parsing the long one.
                        if (split.length == 2 && split[1].length() > 2) {
                            amountEdit.setText(str.subSequence(0, str.indexOf(".") + 2 + 1));
                            amountEdit.setSelection(amountEdit.getText().toString().length()); // 光标定位最后
                            return;
                        }
                    }
                    amount = Float.valueOf(s.toString());
                } else {
                    amount = 0f;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Deleting fires the watcher again, so a second leading '-' or '.' is removed in
                // the next pass.
                if ((s != null && s.length() > 0) && (s.charAt(0) == '-' || s.charAt(0) == '.')) {
                    //去掉开头的负号或小数点
                    s.delete(0, 1);
                }
            }
        });

        copyNameLayout.setOnClickListener((v) -> copyToClipboard(accountNameView.getText().toString().trim()));
        copyAccountLayout.setOnClickListener((v) -> copyToClipboard(bankNumView.getText().toString().trim()));
        copyAddressLayout.setOnClickListener((v) -> copyToClipboard(bankOpenNameView.getText().toString().trim()));
    }

    private void submitRecharge() {

        // depositTime is the current time formatted by TimeFormatUtil, and depositType is the
        // title of the pay-way model passed in by the intent.
        Map<String, Object> params = new HashMap<>();
        params.put("bankId", selectedWay.id);
        params.put("depositor", depositor);
        params.put("depositTime", TimeFormatUtil.getCurrentTime());
        params.put("amount", amount);
        params.put("depositType", payWayModel.title);

        ApiClient.getInstance().rechargeBank(this, params, new ApiCallback<RechargeBankModel>(this) {
            @Override
            protected void onSuccess(long originTimestamp, RechargeBankModel data) {
                // Saves the depositor and amount so that showPayWay can prefill both fields the
                // next time a pay way is shown.
                PrefsUtil.put(RechargeBankFragment.this.getContext(), "BankName", depositor);
                PrefsUtil.put(RechargeBankFragment.this.getContext(), "BankAmount", amount.floatValue());
                showSuccessDialog();
                // Clearing the amount field fires the watcher, which resets amount to 0.
                amountEdit.setText("");
                usernameEdit.setText("");
                amountEdit.requestFocus();
            }

            @Override
            protected void onFailure(int code, String error) {
                ToastHelper.show(RechargeBankFragment.this.getActivity(), error);
            }
        });
    }

    private void showBankPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Opens a single-choice list with the current bank checked; picking one dismisses the list
        // and shows that bank's details.
        AlertDialog dialog = builder.setSingleChoiceItems(bankAdapter, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                selectedIndex = which;
                selectedWay = payWays.get(which);
                showPayWay(selectedWay, which);
            }
        }).create();
        dialog.show();
    }

    private void showSuccessDialog() {
        // A new dialog is built for each success; confirming dismisses and releases it, then
        // clears the field.
        resultDialog = new TipDialog(getActivity(), true);
        resultDialog.setTitle("温馨提示")
                .setMessage("订单提交成功,我们将在5分钟内为您添加额度!")
                .setConfirmText("确定")
                .setCallback(new TipDialog.MessageDialogCallback() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onConfirm() {
                        resultDialog.dismiss();
                        resultDialog.release();
                        resultDialog = null;
                    }
                });
        resultDialog.show();
    }

    private void copyToClipboard(String text) {
        // Copies the text shown in the view, trimmed, and confirms with a toast.
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("Label", text);
        clipboard.setPrimaryClip(clipData);
        ToastHelper.show(getContext(), "已经复制到剪贴板");
    }

    @Override
    protected void initData() {

        // Requires the "model" extra with at least one pay way, because the first entry is read
        // and shown at once.
        payWayModel = (PayWayModel2) getActivity().getIntent().getSerializableExtra("model");
        payWays = payWayModel.payways;
        bankNames = new String[payWays.size()];
        for (int i = 0; i < payWays.size(); i++) {
            bankNames[i] = payWays.get(i).receiveBank;
        }
        selectedWay = payWays.get(0);
        showPayWay(selectedWay, 0);
        // The adapter is created after the first pay way is displayed; only showBankPicker uses
        // it.
        bankAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, bankNames);
    }

    private void showPayWay(PayWay2 way, int index) {
        // Falls back to a generic account label and hint when the way gives no payer name.
        if (TextUtils.isEmpty(way.payerName)) {
            userBankView.setText("账号");
            usernameEdit.setHint("请输入您的账号");
        } else {
            userBankView.setText(way.payerName);
            usernameEdit.setHint("请输入您的" + way.payerName);
        }
        noteView.setText(way.text);
        bankNameView.setText(bankNames[index]);
        // Formats both limits with two decimals, e.g. 100 and 5000 become "100.00 - 5000.00元".
        DecimalFormat df = new DecimalFormat("0.00");
        rangeView.setText(df.format(way.minAmount) + " - " + df.format(way.maxAmount) + "元");
        accountNameView.setText(way.receiveName);
        // Lets the account name shrink uniformly from 16 to 12 dip in 1 dip steps to fit its view.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(accountNameView,
                TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(accountNameView,
                12, 16, 1, TypedValue.COMPLEX_UNIT_DIP);
        bankNumView.setText(way.bankAccount);
        bankOpenNameView.setText(way.bankAddress);

        // Prefills from the last successful submit: the name only if non-empty and the amount only
        // if not 0. For example, a stored 200 becomes "200.0", which the watcher parses back to
        // 200.0.
        String username = PrefsUtil.get(getContext(), "BankName", "");
        float amount = PrefsUtil.get(getContext(), "BankAmount", 0.0f);
        if (!TextUtils.isEmpty(username)) {
            usernameEdit.setText(username);
        }
        if (amount != 0.0f) {
            amountEdit.setText(amount + "");
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a result dialog that is still showing when the fragment is destroyed.
        if (resultDialog != null && resultDialog.isShowing()) {
            resultDialog.dismiss();
            resultDialog = null;
        }
    }
}
