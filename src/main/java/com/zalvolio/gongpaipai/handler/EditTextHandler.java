/*
 * Adds a watcher that reformats a phone number as three digits, a space, four digits, a space and
 * the rest while the user types, moving the cursor across inserted or removed spaces.
 */
package com.zalvolio.gongpaipai.handler;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class EditTextHandler {
    public static void setPhoneFormat(final EditText editText){
        if(editText != null){
            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if(s != null && s.length() != 0){
                        StringBuilder stringBuilder = new StringBuilder();
                        for(int i=0; i<s.length(); i++){
                            // Spaces are dropped except at indexes 3 and 8, where the separators
                            // go; when the rebuilt text reaches length 4 or 9 without a separator,
                            // a space is inserted before the last character. Typing "1381" yields
                            // "138 1".
                            if(i == 3 || i == 8 || s.charAt(i) != ' '){
                                stringBuilder.append(s.charAt(i));
                                if(stringBuilder.length() == 4 || stringBuilder.length() == 9){
                                    if(stringBuilder.charAt(stringBuilder.length() - 1) != ' '){
                                        stringBuilder.insert(stringBuilder.length() - 1, ' ');
                                    }
                                }
                            }
                        }

                        // setText fires this watcher again; the second pass finds the text already
                        // formatted, so this check ends the loop.
                        if(!stringBuilder.toString().equals(s.toString())){
                            // Typing the fourth digit gives start 3, before 0 and a space at index
                            // 3, so the cursor goes to 5, after the digit; deleting the space at 3
                            // gives before 1, so it goes back to 3.
                            int cursor = start + 1;
                            if(start < stringBuilder.length() && stringBuilder.charAt(start) == ' '){
                                if(before == 0){
                                    cursor ++;
                                }else{
                                    cursor --;
                                }
                            }else{
                                if(before == 1){
                                    cursor --;
                                }
                            }

                            editText.setText(stringBuilder.toString());
                            editText.setSelection(Math.min(cursor, stringBuilder.length()));
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };
            editText.addTextChangedListener(textWatcher);
        }
    }
}
