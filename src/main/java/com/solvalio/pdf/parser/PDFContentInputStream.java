/*
 * Reads a PDFContent sequentially from an absolute position. Single-byte reads and peeks are
 * served from a 64-byte buffer that is refilled from the source at the current position. Bulk
 * reads copy from the buffer when it holds more than requested; otherwise they drop the buffer and
 * read straight from the source, which keeps the buffered bytes in step with position.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.source.PDFContent;
import com.solvalio.pdf.support.PeekableInputStream;

import java.io.IOException;

/**
 * Adapts a PDFContent to a PeekableInputStream, reading through a small buffer.
 */
public class PDFContentInputStream extends PeekableInputStream
{
	
	private PDFContent source;
	private long position;
	private long length;
	/**
	 * bufferPos indexes the buffered byte at position; when it reaches bufferLength the buffer is
	 * exhausted and the next read or peek refills it.
	 */
	private int bufferPos = 0;
	private int bufferLength = 0; 
	private byte[] buffer = new byte[64];
	
	
	public PDFContentInputStream (PDFContent src) throws PDFException
	{
		try
		{
			this.source = src;
			this.position = 0;
			
			this.length = source.length();
			
		} catch (IOException e)
		{
			throw new PDFException("Error creating PDF input stream.", e);
		}
		
	}
	/**
	 * Starts reading at startPos; the buffer is empty, so the first read fetches from there.
	 */
	public PDFContentInputStream(PDFContent src, long startPos) throws PDFException
	{
		try
		{
			this.source = src;
			this.position = startPos;
			
			this.length = source.length();
			
		} catch (IOException e)
		{
			throw new PDFException("Error creating PDF input stream.", e);
		}		
	}
	
	
	@Override
	public int read() throws IOException
	{
		int value = -1; 
		if ( position < length )
		{
			if ( bufferPos < bufferLength )
			{
				position++;
				value = buffer[ bufferPos++ ] & 0xff;
			} else
			{
				bufferLength = source.read( position, buffer, 0, buffer.length);
				// A refill returning 0 or fewer bytes leaves value at -1, which is reported as end
				// of stream.
				if ( bufferLength > 0 )
				{
					position++;
					bufferPos = 0;
					value = buffer[ bufferPos++ ] & 0xff;
				}
			}
		} 
		return value;
	}
	
	

	@Override
	public int read(byte[] b) throws IOException {
		return read( b, 0, b.length );
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{		
		// The request is clipped to what remains, so length 100, position 90 and len 32 give 10
		// bytes; when nothing remains the method returns -1.
		int readCount = (int) Math.min(length - position, len );
		if ( readCount > 0 ) {
			
			if ( bufferPos < bufferLength )
			{
				// Check to see if we have what's in the current buffer 
				if (( bufferLength - bufferPos ) > readCount )
				{
					System.arraycopy( buffer, bufferPos, b, off, readCount);
					bufferPos += readCount;
				} else
				{
					// Discarding the buffer before a direct source read keeps stale buffered bytes
					// from being served once position has moved past them.
					bufferLength = 0;
					source.read( position, b, off, readCount );
				}				
			} else
			{
				source.read( position, b, off, readCount );						
			}

			position += readCount;			
		} else
			readCount = -1;
		
		return readCount;
	}
	@Override
	public int peek() throws IOException
	{
		int value = -1; 
		if ( position < length )
		{
			if ( bufferPos < bufferLength )
			{
				value = buffer[ bufferPos ] & 0xff;
			} else
			{
				bufferLength = source.read( position, buffer, 0, buffer.length );
				if ( bufferLength > 0 )
				{
					bufferPos = 0;
					value = buffer[ bufferPos ] & 0xff;
				}
			}
		} 
		return value;
	}

	@Override
	public long getPosition()
	{
		return position;
	}



}
