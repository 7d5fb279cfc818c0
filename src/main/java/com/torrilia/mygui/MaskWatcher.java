/*
 * Inserts the fixed separator characters of a mask such as the CPF pattern as the user types,
 * where each '#' stands for one typed character.
 */
package com.torrilia.mygui;

import android.text.Editable;
import android.text.TextWatcher;

public class MaskWatcher implements TextWatcher {
    private boolean isRunning = false;
    private boolean isDeleting = false;
    private final String mask;

    public MaskWatcher(String mask) {
        this.mask = mask;
    }

    public static MaskWatcher buildCpf() {
        return new MaskWatcher("###.###.###-##");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // More characters removed than added counts as a deletion, which afterTextChanged leaves
        // unformatted.
        isDeleting = count > after;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (isRunning || isDeleting) {
            return;
        }
        // The edits below re-enter this callback; the flag makes that nested call return at once.
        isRunning = true;

        int iChaSize = s.length();

        if (iChaSize < this.mask.length()) {
            if (this.mask.charAt(iChaSize) != '#') {
                // After "123" the mask holds '.' at index 3, so the text becomes "123.".
                s.append(mask.charAt(iChaSize));
            } else if (iChaSize > 0 && mask.charAt(iChaSize - 1) != '#') {
                // If the separator was skipped, as with "1234", the mask's separator goes before
                // the last character, giving "123.4".
                s.insert(iChaSize - 1, mask, iChaSize - 1, iChaSize);
            }
        }

        isRunning = false;
    }
}
