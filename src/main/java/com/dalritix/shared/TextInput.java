package com.dalritix.shared;

/**
 * Multi-tap text entry on a phone keypad. Each press of one key steps through its letters, and
 * the letter stays pending until another key, commit() or a pause adds it to the text. Key 1
 * deletes the last letter and key 0 adds a space.
 */
public class TextInput
{
	private static final String[] KEY_LETTERS=
		{
		" ","","ABC","DEF","GHI","JKL","MNO","PQRS","TUV","WXYZ"
	};
	// A pending letter is added once no key has been pressed for this many ms.
	private static final long COMMIT_DELAY=1000L;

	private final int maxLength;
	private final StringBuffer text;
	private int pendingKey=-1;
	private int pendingIndex;
	private long lastPress;

	public TextInput(final int maxLength,final String text)
	{
		this.maxLength=maxLength;
		this.text=new StringBuffer(text);
	}

	public String getText()
	{
		return this.text.toString();
	}

	/**
	 * returns the letter still pending, or '\0' when there is none
	 */
	public char getPendingChar()
	{
		if(this.pendingKey==-1)
		{
			return '\0';
		}
		return KEY_LETTERS[this.pendingKey].charAt(this.pendingIndex);
	}

	/**
	 * @param key the key's character code, '0' to '9'
	 */
	public void keyPressed(final int key)
	{
		final int digit=key-'0';
		this.lastPress=System.currentTimeMillis();
		if(digit==this.pendingKey)
		{
			this.pendingIndex=(this.pendingIndex+1)%KEY_LETTERS[digit].length();
			return;
		}
		this.commit();
		if(digit==1)
		{
			if(this.text.length()>0)
			{
				this.text.setLength(this.text.length()-1);
			}
		}
		else if(this.text.length()<this.maxLength)
		{
			if(digit==0)
			{
				this.text.append(' ');
			}
			else
			{
				this.pendingKey=digit;
				this.pendingIndex=0;
			}
		}
	}

	public void commit()
	{
		if(this.pendingKey!=-1)
		{
			this.text.append(this.getPendingChar());
			this.pendingKey=-1;
		}
	}

	/**
	 * Called every frame: adds the pending letter once the keypad has paused.
	 */
	public void update()
	{
		if(System.currentTimeMillis()-this.lastPress>COMMIT_DELAY)
		{
			this.commit();
		}
	}
}
