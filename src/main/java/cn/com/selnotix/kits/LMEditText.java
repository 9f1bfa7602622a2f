/*
 * Wraps a borderless, unpadded EditText for a Cocos2d-x game. The game positions it with
 * setFrameRect and styles it with setTextFeature. setFeature sets the keyboard type, return key
 * and length limit. beginWatchEvent then makes the inner watcher forward every text change and
 * return-key press to Cocos2dxHelper, tagged with token. endWatchEvent detaches the same watcher
 * object, and isWatchingEvent keeps attach and detach paired. The owner should set token before
 * watching starts, or results carry -1.
 */
package cn.com.selnotix.kits;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxTypefaces;

public class LMEditText extends EditText {
	public LMEditText(Context context) {
		super(context);
		this.setPadding(0, 0, 0, 0);
		this.setBackgroundColor(Color.TRANSPARENT);
		editTextWatcher = new LMEditTextWatcher();
		isWatchingEvent = false;
	}

	/**
	 * Places the view using margins inside its parent. The cast requires that the view already
	 * holds LinearLayout.LayoutParams, which it gets from being added to a LinearLayout. x and y
	 * become the left and top margins, and width and height are in pixels.
	 */
	public void setFrameRect(int x, int y, int width, int height){
		Log.d("edittext", "setFrameRect:"+"x="+x+" y="+y+" width="+width+" height="+height);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) this.getLayoutParams(); 
        linearParams.leftMargin = x; 
		linearParams.topMargin = y; 
        linearParams.width = width; 
        linearParams.height = height; 
        this.setLayoutParams(linearParams);
	}
	
	/**
	 * Font names ending in .ttf are loaded through Cocos2dxTypefaces; if that throws, the same
	 * name is passed to Typeface.create as a family name. The size goes straight to the paint, so
	 * it is in pixels rather than scaled units. Each colour channel is 0–255, and alpha is always
	 * full.
	 */
	public void setTextFeature(String fontName, float fontSize, int colorR, int colorG, int colorB) {
		if (fontName.endsWith(".ttf")) {
			try {
				Typeface typeFace =Cocos2dxTypefaces.get(this.getContext(), fontName);
				this.getPaint().setTypeface(typeFace);
			} catch (Exception e) {
				Log.e("LMEditText", "error to create ttf type face: "
						+ fontName);
				// The file may not found, use system font.
				this.getPaint().setTypeface(
						Typeface.create(fontName, Typeface.NORMAL));
			}
		} else {
			this.getPaint().setTypeface(Typeface.create(fontName, Typeface.NORMAL));
		}
		this.getPaint().setTextSize(fontSize);
		this.setTextColor(Color.rgb(colorR, colorG, colorB));
	}
	
	/**
	 * Input mode codes read by setFeature; a value outside 0–6 adds no mode bits to the input
	 * type.
	 */
	private final int kEditBoxInputModeAny = 0;
	private final int kEditBoxInputModeEmailAddr = 1;
	private final int kEditBoxInputModeNumeric = 2;
	private final int kEditBoxInputModePhoneNumber = 3; 
	private final int kEditBoxInputModeUrl = 4;
	private final int kEditBoxInputModeDecimal = 5;
	private final int kEditBoxInputModeSingleLine = 6;
	
	/**
	 * Input flag codes; a value outside 0–4 adds no flag bits.
	 */
	private final int kEditBoxInputFlagPassword = 0;
	private final int kEditBoxInputFlagSensitive = 1;
	private final int kEditBoxInputFlagInitialCapsWord = 2;
	private final int kEditBoxInputFlagInitialCapsSentence = 3;
	private final int kEditBoxInputFlagInitialCapsAllCharacters = 4;
	
	/**
	 * Return key codes mapped to IME actions; an unknown value falls back to IME_ACTION_NONE, like
	 * the default.
	 */
	private final int kKeyboardReturnTypeDefault = 0;
	private final int kKeyboardReturnTypeDone = 1;
	private final int kKeyboardReturnTypeSend = 2;
	private final int kKeyboardReturnTypeSearch = 3;
	private final int kKeyboardReturnTypeGo = 4;
	private final int kKeyboardReturnTypeNext = 5;
	
	/**
	 * Builds the input type and IME options from the three codes. The return action is replaced,
	 * not added: the old action bits are cleared before the new one is ORed in, and other IME
	 * flags are kept.
	 */
	public void setFeature(int inputMode, int inputFlag, int returnType, int maxLength){
		int currentImeOptions = this.getImeOptions();
		// IME_FLAG_NO_EXTRACT_UI stops the keyboard from covering the screen with its own
		// full-screen editor, so the text stays visible in this view.
		this.setImeOptions(currentImeOptions | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		currentImeOptions = this.getImeOptions();
		// Isolates the action bits. If the options were IME_FLAG_NO_EXTRACT_UI | IME_ACTION_DONE,
		// this yields IME_ACTION_DONE, and subtracting it leaves only the flag.
		int currentEnterTypeOption = currentImeOptions & EditorInfo.IME_MASK_ACTION;
		currentImeOptions -= currentEnterTypeOption;
		int inputModeConstraints = 0;
		switch (inputMode) {
		case kEditBoxInputModeAny:
			inputModeConstraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			break;
		case kEditBoxInputModeEmailAddr:
			inputModeConstraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			break;
		case kEditBoxInputModeNumeric:
			inputModeConstraints = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
			break;
		case kEditBoxInputModePhoneNumber:
			inputModeConstraints = InputType.TYPE_CLASS_PHONE;
			break;
		case kEditBoxInputModeUrl:
			inputModeConstraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
			break;
		case kEditBoxInputModeDecimal:
			inputModeConstraints = InputType.TYPE_CLASS_NUMBER
			| InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
			break;
		case kEditBoxInputModeSingleLine:
			inputModeConstraints = InputType.TYPE_CLASS_TEXT;
			break;
		default:
			break;
		}
		int inputFlagConstraints = 0;
		switch (inputFlag) {
		case kEditBoxInputFlagPassword:
			inputFlagConstraints = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
			break;
		case kEditBoxInputFlagSensitive:
			inputFlagConstraints = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			break;
		case kEditBoxInputFlagInitialCapsWord:
			inputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
			break;
		case kEditBoxInputFlagInitialCapsSentence:
			inputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
			break;
		case kEditBoxInputFlagInitialCapsAllCharacters:
			inputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
			break;
		default:
			break;
		}
		// Mode and flag bits are ORed together; for example, mode 6 with flag 3 gives
		// TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_CAP_SENTENCES.
		this.setInputType(inputModeConstraints | inputFlagConstraints);
		switch (returnType) {
		case kKeyboardReturnTypeDefault:
			this.setImeOptions(currentImeOptions | EditorInfo.IME_ACTION_NONE);
			break;
		case kKeyboardReturnTypeDone:
			this.setImeOptions(currentImeOptions | EditorInfo.IME_ACTION_DONE);
			break;
		case kKeyboardReturnTypeSend:
			this.setImeOptions(currentImeOptions | EditorInfo.IME_ACTION_SEND);
			break;
		case kKeyboardReturnTypeSearch:
			this.setImeOptions(currentImeOptions | EditorInfo.IME_ACTION_SEARCH);
			break;
		case kKeyboardReturnTypeGo:
			this.setImeOptions(currentImeOptions | EditorInfo.IME_ACTION_GO);
			break;
		case kKeyboardReturnTypeNext:
			this.setImeOptions(currentImeOptions | EditorInfo.IME_ACTION_NEXT);
			break;
		default:
			this.setImeOptions(currentImeOptions | EditorInfo.IME_ACTION_NONE);
			break;
		}
		// Only the multi-line Any mode anchors text at the top, so new lines grow downward; other
		// modes are centred vertically in the frame.
		if(inputMode == kEditBoxInputModeAny){
			this.setGravity(Gravity.TOP | Gravity.LEFT);
		} else {
			this.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		}
		// A limit of zero or less installs no filter and leaves any earlier filter in place; a
		// positive limit replaces all existing filters.
		if(maxLength > 0){
			this.setFilters(new InputFilter[] {
					new InputFilter.LengthFilter(maxLength) });
		}
	}
	
	/**
	 * One instance acts as both the text watcher and the editor action listener, so the watch
	 * methods attach and detach a single object.
	 */
	public class LMEditTextWatcher implements TextWatcher, TextView.OnEditorActionListener{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Sends the whole current text on every edit, not just the changed span, with code
			// kEditResultTextChanged and this box's token.
			Cocos2dxHelper.setEditTextDialogResult(LMEditText.this.getText().toString(), kEditResultTextChanged, LMEditText.this.token);
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId,
				KeyEvent event) {
			boolean triggered = false;
			// Fires for any real IME action. It also fires for IME_NULL when a key-down event is
			// present, which is how a hardware Enter key arrives; the following key-up is ignored,
			// so one press reports once. Returning true consumes the action.
			if (actionId != EditorInfo.IME_NULL
					|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
				Cocos2dxHelper.setEditTextDialogResult(LMEditText.this.getText().toString(), kEditResultReturnPressed, LMEditText.this.token);
				triggered = true;
			}
			return triggered;
		}

	}
	
	private LMEditTextWatcher editTextWatcher;

	public static final int kEditResultTextChanged = 0;
	public static final int kEditResultEditingEnded = 1;
	public static final int kEditResultReturnPressed = 2;
	/**
	 * Identifies this box in results sent to Cocos2dxHelper; it stays -1 until the owner sets it.
	 */
	public int token = -1;
	
	/**
	 * Records whether editTextWatcher is registered, because adding the same TextWatcher twice
	 * would report each edit twice.
	 */
	private boolean isWatchingEvent;

	public void beginWatchEvent(){
		if(!isWatchingEvent){
			this.addTextChangedListener(editTextWatcher);
			this.setOnEditorActionListener(editTextWatcher);
			isWatchingEvent = true;
		}
	}
	
	/**
	 * Passing null clears the editor action listener entirely, including any listener set
	 * elsewhere.
	 */
	public void endWatchEvent(){
		if(isWatchingEvent){
			this.removeTextChangedListener(editTextWatcher);
			this.setOnEditorActionListener(null);
			isWatchingEvent = false;
		}
	}


}
