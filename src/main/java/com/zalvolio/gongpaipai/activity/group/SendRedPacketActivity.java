/*
 * Collects a red packet's total amount and packet count for a project group through two custom
 * on-screen number keypads, keeping the system soft keyboard hidden. onCreate reads the group from
 * the launching intent, loads the slide animations, wires every view, then caches each keypad's
 * label list, which the grid click handlers read to append characters. Text watchers on the amount
 * and count fields normalise what was typed and enable the pay button only while both fields hold
 * text; the amount watcher also mirrors a two-decimal total into the pay label. Pressing pay
 * returns amount, count and remark as strings through setResult and closes the screen.
 */
package com.zalvolio.gongpaipai.activity.group;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.zalvolio.gongpaipai.R;
import com.zalvolio.gongpaipai.model.group.ProjectGroup;
import com.zalvolio.gongpaipai.widget.keyboard.RedNumKeyboardView;
import com.zalvolio.gongpaipai.widget.keyboard.VirtualKeyboardView;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Map;

public class SendRedPacketActivity extends AppCompatActivity {
    private VirtualKeyboardView moneyKeyboardView;  // 金额数字键盘
    private EditText remarkEditText;  // 祝福留言EditText
    private EditText redNumEditText;  // 红包个数EditText
    private EditText moneyEditText;  // 输入金额EditText
    private Button payButton;  // 支付按钮
    private TextView payTextView;   // 支付显示文字
    private TextView groupTextView;   // 群组人数显示文字
    private RedNumKeyboardView numKeyboardView;   // 红包个数数字键盘
    private Animation enterAnim;   // 键盘弹出动画
    private Animation exitAnim;    // 键盘退出动画
    private GridView numGridView;   // 红包个数数字键盘
    private GridView moneyGridView; // 金额数字键盘
    /**
     * Label data for each amount keypad position, looked up by the "name" key when a key is
     * tapped; filled in onCreate after initView.
     */
    private ArrayList<Map<String, String>> valueList;  // 金额数字键盘文字数据
    private ArrayList<Map<String, String>> valueList2; // 红包个数数字键盘文字数据
    /**
     * Only its member count is used here, for the group label.
     */
    private ProjectGroup projectGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_redpacket);
        // initView reads this group's member count, so the launching intent must carry this extra
        // or the label setup dereferences null.
        projectGroup = (ProjectGroup)getIntent().getSerializableExtra("project_group_item");
        initAnim();
        initView();
        // The key handlers read these lists only on a tap, so caching them after initView is
        // enough as long as it happens before any key is pressed.
        valueList = moneyKeyboardView.getValueList();
        valueList2 = numKeyboardView.getValueList();
    }

    private void initAnim() {
        enterAnim = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in);
        exitAnim = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
    }


    private void initView() {
        findViewById(R.id.back_imgBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        remarkEditText = (EditText) findViewById(R.id.red_packet_remark);
        redNumEditText = (EditText) findViewById(R.id.red_num);
        moneyEditText = (EditText) findViewById(R.id.money_txt);
        payButton = (Button) findViewById(R.id.send_redpacket);
        payTextView = (TextView) findViewById(R.id.pay_txt);
        groupTextView = (TextView) findViewById(R.id.group_txt);
        groupTextView.setText("本项目组共有" + projectGroup.getAffiliationsCount() + "人");

        // 软键盘隐藏设置
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // On API 10 and below TYPE_NULL stops the fields from opening the system keyboard; newer
        // versions hide it for the window and switch off show-on-focus per field.
        if (currentapiVersion <= 10) {
            redNumEditText.setInputType(InputType.TYPE_NULL);
            moneyEditText.setInputType(InputType.TYPE_NULL);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            try {
                Class<EditText> cls = EditText.class;
                Method setShowSoftInputOnFocus;
                // getMethod finds only public methods; if the lookup or call fails the exception
                // is printed and the fields keep their default keyboard behaviour.
                setShowSoftInputOnFocus = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(redNumEditText, false);
                setShowSoftInputOnFocus.invoke(moneyEditText, false);

            } catch (Exception e) {
                e.printStackTrace();
            }


        }
        // Focus is given to the count field before the focus listeners below are attached, so this
        // initial focus does not itself open the count keypad.
        redNumEditText.setFocusable(true);
        redNumEditText.setFocusableInTouchMode(true);
        redNumEditText.requestFocus();

        redNumEditText.findFocus();

        // Pay stays disabled until both the amount and count fields contain text; the two text
        // watchers keep this in step.
        payButton.setClickable(false);
        payButton.setEnabled(false);

        numKeyboardView = (RedNumKeyboardView) findViewById(R.id.numKeyboardView);
        // Tapping the keypad's back area slides it out and removes it from layout.
        numKeyboardView.getLayoutBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numKeyboardView.startAnimation(exitAnim);
                numKeyboardView.setVisibility(View.GONE);
            }
        });

        moneyKeyboardView = (VirtualKeyboardView) findViewById(R.id.moneyKeyboardView);
        moneyKeyboardView.getLayoutBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moneyKeyboardView.startAnimation(exitAnim);
                moneyKeyboardView.setVisibility(View.GONE);
            }
        });

        moneyGridView = moneyKeyboardView.getGridView();
        numGridView = numKeyboardView.getGridView();

        moneyGridView.setOnItemClickListener(onMoneyItemClickListener);
        // Click handlers cover taps on a field that already has focus, when no focus change fires;
        // each hides the other keypad first so only one is shown.
        moneyEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numKeyboardView.startAnimation(exitAnim);
                numKeyboardView.setVisibility(View.GONE);
                moneyKeyboardView.setFocusable(true);
                moneyKeyboardView.setFocusableInTouchMode(true);
                moneyKeyboardView.startAnimation(enterAnim);
                moneyKeyboardView.setVisibility(View.VISIBLE);
            }
        });
        numGridView.setOnItemClickListener(onNumItemClickListener);
        redNumEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moneyKeyboardView.startAnimation(exitAnim);
                moneyKeyboardView.setVisibility(View.GONE);
                numKeyboardView.setFocusable(true);
                numKeyboardView.setFocusableInTouchMode(true);
                numKeyboardView.startAnimation(enterAnim);
                numKeyboardView.setVisibility(View.VISIBLE);
            }
        });

        // 输入金额事件
        moneyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // A leading zero may only be followed by a dot: "05" is cut back to "0". setText
                // runs this watcher again, so the return stops work on the stale text.
                if (charSequence.toString().startsWith("0")
                        && charSequence.toString().trim().length() > 1) {
                    if (!charSequence.toString().substring(1, 2).equals(".")) {
                        moneyEditText.setText(charSequence.subSequence(0, 1));
                        moneyEditText.setSelection(1);
                        return;
                    }
                }
                // A leading dot becomes "0." and the cursor goes after it; any characters after
                // the dot are dropped, so ".5" ends as "0.".
                if (charSequence.toString().startsWith(".")) {
                    moneyEditText.setText("0.");
                    moneyEditText.setSelection(2);
                    return;
                }

                if (charSequence.toString().contains(".")) {
                    // Keeps at most two decimals: for "1.234" the dot is at 1, 5-1-1 = 3 digits
                    // follow, so the text is cut to index 4, giving "1.23".
                    if (charSequence.length() - 1 - charSequence.toString().indexOf(".") > 2) {
                        charSequence = charSequence.toString().subSequence(0,
                                charSequence.toString().indexOf(".") + 2 + 1);
                        moneyEditText.setText(charSequence);
                        moneyEditText.setSelection(charSequence.length());
                    }
                }

                // Enables pay only when this field and the count field both have text; the count
                // watcher applies the same check from its side.
                if (charSequence.toString().length() > 0
                        && redNumEditText.getText().toString().length() > 0) {
                    payButton.setClickable(true);
                    payButton.setEnabled(true);
                } else {
                    payButton.setClickable(false);
                    payButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().length() > 0) {
                    // Rounds down to two places for display, so "12.5" shows as "¥ 12.50" and "12"
                    // as "¥ 12.00"; an empty field shows "¥ 0.00".
                    BigDecimal bd = new BigDecimal(editable.toString()).setScale(2, RoundingMode.DOWN);
                    payTextView.setText("¥ " + (bd.toString()));
                } else {
                    payTextView.setText("¥ 0.00");
                }
            }
        });

        // 设置红包个数
        redNumEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // A count may not start with zero: any text beginning with "0", such as "0" or
                // "05", is cleared entirely, and the return skips the button check for the stale
                // text.
                if (charSequence.toString().startsWith("0")){
                    redNumEditText.setText("");
                    redNumEditText.setSelection(0);
                    return;
                }
                // Mirrors the amount watcher's rule so the button state is right whichever field
                // changed last.
                if (charSequence.toString().length() > 0
                        && moneyEditText.getText().toString().length() > 0) {
                    payButton.setClickable(true);
                    payButton.setEnabled(true);
                } else {
                    payButton.setClickable(false);
                    payButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // 支付按钮
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Values are returned as raw field text; an empty remark is replaced with a
                // default greeting before it is sent back.
                bundle.putString("amount", moneyEditText.getText().toString());
                bundle.putString("num", redNumEditText.getText().toString());
                bundle.putString("remark", remarkEditText.getText().toString().length() == 0
                        ? "恭喜发财，大吉大利" : remarkEditText.getText().toString());
                intent.putExtras(bundle);
                // The caller receives RESULT_OK with "amount", "num" and "remark" in the extras
                // bundle.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        redNumEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Shows the count keypad while its field has focus and slides it away when focus
                // leaves.
                if (hasFocus) {
                    numKeyboardView.setFocusable(true);
                    numKeyboardView.setFocusableInTouchMode(true);
                    numKeyboardView.startAnimation(enterAnim);
                    numKeyboardView.setVisibility(View.VISIBLE);
                }else {
                    numKeyboardView.startAnimation(exitAnim);
                    numKeyboardView.setVisibility(View.GONE);
                }
            }
        });

        moneyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Same show and hide rule for the amount keypad, tied to the amount field's focus.
                if (hasFocus) {
                    moneyKeyboardView.setFocusable(true);
                    moneyKeyboardView.setFocusableInTouchMode(true);
                    moneyKeyboardView.startAnimation(enterAnim);
                    moneyKeyboardView.setVisibility(View.VISIBLE);
                }else {
                    moneyKeyboardView.startAnimation(exitAnim);
                    moneyKeyboardView.setVisibility(View.GONE);
                }
            }
        });
    }


    private AdapterView.OnItemClickListener onMoneyItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions 0 to 8 and 10 append their label; 9 and 11 are handled below and any
            // higher position is ignored.
            if (position < 11 && position != 9) {
                String str = moneyEditText.getText().toString().trim()
                        + valueList.get(position).get("name");
                // setText fires the amount watcher, which may rewrite the text, so the cursor is
                // placed from the resulting text afterwards.
                moneyEditText.setText(str);
                Editable ea = moneyEditText.getText();
                moneyEditText.setSelection(ea.length());
            } else {
                if (position == 9) {
                    // Position 9's label is appended only while the text has no '.' yet, which
                    // keeps at most one decimal point.
                    if (!moneyEditText.getText().toString().trim().contains(".")) {
                        String str = moneyEditText.getText().toString().trim()
                                + valueList.get(position).get("name");
                        moneyEditText.setText(str);
                        Editable ea = moneyEditText.getText();
                        moneyEditText.setSelection(ea.length());
                    }
                }
                if (position == 11) {                                // 回退
                    String str = moneyEditText.getText().toString().trim();
                    // Backspace removes the last character of the trimmed text and does nothing
                    // when the field is empty.
                    if (str.length() > 0) {
                        moneyEditText.setText(str.substring(0, str.length() - 1));
                        Editable ea = moneyEditText.getText();
                        moneyEditText.setSelection(ea.length());
                    }
                }
            }
        }
    };

    private AdapterView.OnItemClickListener onNumItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions 0 to 8 and 10 append their label to the count; position 9 has no branch
            // here, so tapping it changes nothing.
            if (position < 11 && position != 9) {
                String str = redNumEditText.getText().toString().trim()
                        + valueList2.get(position).get("name");
                // setText triggers the count watcher, which clears text starting with "0", so a
                // first tap on a zero label leaves the field empty.
                redNumEditText.setText(str);
                Editable ea = redNumEditText.getText();
                redNumEditText.setSelection(ea.length());
            } else if (position == 11) {                                // 回退
                String str = redNumEditText.getText().toString().trim();
                // Backspace drops the last character of the count and ignores an empty field.
                if (str.length() > 0) {
                    redNumEditText.setText(str.substring(0, str.length() - 1));
                    Editable ea = redNumEditText.getText();
                    redNumEditText.setSelection(ea.length());
                }
            }
        }
    };

}
