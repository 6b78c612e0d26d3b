import java.io.UTFDataFormatException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws list boxes, scrolling text, shop values and a pause menu; gated methods return
 * 0 or null when their key does not match.
 */
public class GameCanvas extends Canvas
  implements Runnable {
  int tick = 0;
  long startTime;
  Font font;
  boolean paused = false;
  boolean finished = false;
  int cursorIndex;
  boolean cursorLocked = false;
  int animFrame = 0;
  int currentPage = 0;
  Image images[];
  Image backgroundImages[];
  int offsetY;
  int baseY;
  int rightEdge;
  int bottomEdge;
  Graphics graphics;
  DataManager gameData;
  ItemTable itemTable;
  int dialogMode;
  int frameIndex = 0;
  Image cursorImage = null;
  int cameraX = 0;
  // each method only runs while its key matches the entry in GameSettings.settingValues
public static int gateReleaseKey = 56152;
public static int gateDialog = 18994;
public static int arrayKey = 61513;
public static int guardD = 532;
public static int drawKey = 56691;

  // draws a list box and highlights the entry at itemIndex
  public void drawSlots(int x, int y, int width, int height, int borderWidth, int borderColor, int cornerRadius, int fillColor, int totalItems, int itemIndex)
  {	if(gateReleaseKey != GameSettings.settingValues[9]) return;
    int i = 0;
    int j = 0;
    int k = 0;
    if(totalItems < 1)
		{return;}
    if(cornerRadius > -1)
      {drawFrame(x, y, width, height, cornerRadius);}
    if(fillColor > -1) // fill the inner area
		{fillRectOffset(x + 1, y + 1, width - 2, height - 2, fillColor);}
    k = (height - 4) / totalItems; // height of one entry
    j = (height - 4) % totalItems; // leftover pixels spread over the first entries
    // Positive i means the entry would run past the inner bottom edge, and its height is cut by i
    // - 1.
    i = k * (itemIndex + 1) - (height - 2);
    // Example: height 24 with 3 items gives k = 6 and j = 2, so entries 0 to 2 step by 7 from y +
    // 2 (y + 2, y + 9, y + 16).
    if(itemIndex <= j && j != 0)
    {
        if(borderWidth == 0)
            fillRectOffset(x + 1, (y + 2) + itemIndex * (k + 1), width - 2, 
                    k - (i <= 0 ? 0 : i - 1), borderColor);
        else
            fillRectOffset(x + 1 + borderWidth, (y + 2) + itemIndex * (k + 1), 
                    width - 2 - borderWidth * 2, 
                    k - (i <= 0 ? 0 : i - 1), borderColor);
    } 
  else if(borderWidth == 0)
            fillRectOffset(x + 1, (y + 2) + itemIndex * k + j, width - 2, 
                    k - (i <= 0 ? 0 : i - 1), borderColor);
        else
            fillRectOffset(x + 1 + borderWidth, 
                    (y + 2) + itemIndex * k + j, 
                    width - 2 - borderWidth * 2, 
                    k - (i <= 0 ? 0 : i - 1), borderColor);
  }
  
  public void drawCenteredIcon(int x, int y, int offsetX, int offsetY, int imageWidth) {
	if(drawKey != GameSettings.settingValues[13])return;
      // images[5] == icon
    	drawImageClipped(images[5], 
		x + 32 + 4 + offsetY + offsetX * 1 - imageWidth / 2 + 30,
		y + 114 + 4 + 2);
  }

  public void drawScrollingText(int introMode)
  {        
  	if(arrayKey != GameSettings.settingValues[11]) return;
    fillScreen(0);
    cursorLocked = false;
    // cameraX advances once every 5 frames; between steps the 0..16 pixel sub-offset scrolls the
    // 20-pixel lines smoothly.
    if(frameIndex * 4 % 20 == 0)
        cameraX++;
    int maxLines = 0;
    if(introMode == 0)
    	maxLines = 6;
    // Mode 0 ends once cameraX passes 32; any other mode ends once it passes 26.
    if(cameraX > maxLines + 26) // scrolled past the last line
    {
        gameData.state = 1;
        startLoading(10);
        return;
    }
    
    if(introMode == 0)
    {
        for(int i = 0; i < 26; i++) // 26 lines of tips
          	drawText(
		tipText[i],
          	15,
          	(baseY + 45 - 8) - ((cameraX - i) - 1) * 20 - 
        		frameIndex * 4 % 20 + 100,
          	0xffffff);
    }
    else if(introMode == 88)
    {
        for(int i = 0; i < 20; i++) // 20 lines of intro
          	drawText(
		storyIntro[i],
          	15,
          	(baseY + 45 - 8) - ((cameraX - i) - 1) * 20 - 
                frameIndex * 4 % 20 + 100,
          	0xffffff);
    }
    // Drawn after the text, so it sits on top of it.
    drawImageClipped(backgroundImages[0], 0, 0);
    fillRectOffset(0, bottomEdge - 14, rightEdge, 14, 0);
    drawIndexedIcon(3, rightEdge - 38, (bottomEdge - 6) - 6);
    fillRectOffset(rightEdge - 30, bottomEdge - 13, 27, 10, 0);
    drawImageClipped(cursorImage, rightEdge - 29, bottomEdge - 13);
  }

  public int computeColumnX(int listType, int colIndex, int tabWidth, int colWidths[], int gapA, 
        int gapB, int gapC)
  {
  	if(gateReleaseKey != GameSettings.settingValues[9]) return 0;
    int i = 0;
    if(listType == 0)
    {
        switch(colIndex)
        {
        case 1:
            // Counts below 1 are treated as 0. Example: tabWidth 20, colWidths[0] 2, colWidths[1]
            // 3, gapB 10 gives 10 * 2 + 20 + 30 = 70.
            i = (tabWidth / 2) * (colWidths[0] >= 1 ? colWidths[0] : 0) + 
                tabWidth + (colWidths[1] < 1 ? 0 : colWidths[1]) * gapB;
            break;

        case 2:
            i = (tabWidth / 2) * (colWidths[0] >= 1 ? colWidths[0] : 0) + 
                tabWidth + (colWidths[2] < 1 ? 0 : colWidths[2]) * gapC;
            break;

        case 3:
            i = (tabWidth / 2) * (colWidths[0] >= 1 ? colWidths[0] : 0) + 
                tabWidth + (colWidths[3] < 1 ? 0 : colWidths[3]) * gapA / 2;
            break;

        case 4:
            i = (tabWidth / 2) * (colWidths[0] >= 1 ? colWidths[0] : 0) + 
                tabWidth + (colWidths[4] < 1 ? 0 : colWidths[4]) * gapB / 2;
            break;

        case 5:
            i = tabWidth * (colWidths[0] >= 1 ? colWidths[0] : 0) + 
                tabWidth + ((colWidths[5] < 1 ? 0 : colWidths[5]) + 
                randomRange(0, 3) + 1 * gapA / 2);
            break;

        case 0:
            i = tabWidth + (colWidths[0] >= 1 ? colWidths[0] : 0) * gapC + 
                (tabWidth / 2) * (colWidths[0] >= 1 ? colWidths[0] : 0);
            break;
        }
    } else
    {
        switch(colIndex)
        {
        case 1:
            i = tabWidth + (colWidths[1] < 1 ? 0 : colWidths[1]) * gapC + 
                (tabWidth / 2) * (colWidths[0] >= 1 ? colWidths[0] : 0);
            break;

        case 2:
            i = tabWidth + (colWidths[2] < 1 ? 0 : colWidths[2]) * gapA + 
                (tabWidth / 2) * (colWidths[0] >= 1 ? colWidths[0] : 0);
            break;

        case 3:
            i = tabWidth + (colWidths[3] < 1 ? 0 : colWidths[3]) * gapB + 
                (tabWidth / 2) * (colWidths[0] >= 1 ? colWidths[0] : 0);
            break;

        case 4:
            i = tabWidth + (colWidths[4] < 1 ? 0 : colWidths[4]) * gapC / 3 + 
                (tabWidth / 2) * (colWidths[0] >= 1 ? colWidths[0] : 0);
            break;

        case 5:
            i = tabWidth + ((colWidths[5] < 1 ? 0 : colWidths[5]) + 
                randomRange(0, 3) + 1 * gapB / 2) + 
                tabWidth * (colWidths[0] >= 1 ? colWidths[0] : 0);
            break;

        case 0:
            i = tabWidth + (colWidths[0] < 1 ? 0 : colWidths[0]) * gapB / 3 + 
                (tabWidth / 2) * (colWidths[0] >= 1 ? colWidths[0] : 0);
            break;
        }
    }
    // colIndex outside 0..5 leaves 0.
    return i;
  }
  
  public int getItemValue(int itemIndex)
  {
  	if(guardD != GameSettings.settingValues[12]) return 0;
    int buyPrice = 0;
    int sellPrice = 0;
    // props hold the last loaded item, so this load must come before they are read.
    itemTable.loadItem(itemIndex);
    if(itemTable.props[0] == 0)
    {
        if(itemTable.props[1] == 5)
            sellPrice = 0;
        else
        if(itemTable.props[1] == 4)
        {
            if(itemTable.props[3] == 0 || itemTable.props[3] == 1)
                sellPrice = 25;
            else
            if(itemTable.props[3] == 2 || itemTable.props[3] == 8)
                sellPrice = 50;
            else
            if(itemTable.props[3] >= 3 && itemTable.props[3] <= 7)
                sellPrice = 99;
            else
            if(itemTable.props[3] == 9)
                sellPrice = 25;
            else
                sellPrice = 0;
        } else
        if(itemTable.props[1] == 2)
        {
            if(itemTable.props[3] == 4 || itemTable.props[3] == 9)
                sellPrice = 8;
            else
                sellPrice = 2;
        } else
        if(itemTable.props[1] == 1)
        {
            if(itemTable.props[3] == 4 || itemTable.props[3] == 9)
                sellPrice = 8;
            else
                sellPrice = 0;
        }
    } else
    if(itemTable.props[0] == 1)
    {
        if(itemTable.props[1] == 6)
        {
            if(itemTable.props[3] == 1)
                sellPrice = 10;
            else
            if(itemTable.props[3] == 2)
                sellPrice = 14;
            else
            if(itemTable.props[3] == 3)
                sellPrice = 17;
            else
            if(itemTable.props[3] == 4)
                sellPrice = 20;
            else
            if(itemTable.props[3] == 5)
                sellPrice = 30;
            else
            if(itemTable.props[3] == 6)
                sellPrice = 35;
        } else
        {
      			// Example: props[1] 2 and props[3] 3 give 11 + 4 = 15.
      			int bonus =  (itemTable.props[1] == 1 ? 2 :
                    itemTable.props[1] == 2 ? 4 : 0);
            if(itemTable.props[3] == 1)
                sellPrice = 4 + bonus;
            else
            if(itemTable.props[3] == 2)
                sellPrice = 6 + bonus;
            else
            if(itemTable.props[3] == 3)
                sellPrice = 11 + bonus;
            else
            if(itemTable.props[3] == 4)
                sellPrice = 14 + bonus;
            else
            if(itemTable.props[3] == 5)
                sellPrice = 21 + bonus;
            else
            if(itemTable.props[3] == 6)
                sellPrice = 26 + bonus;
        }
    }
    // Combinations not listed above stay 0.
    return sellPrice;
  }
  
  public String decodeModifiedUtf8(byte bytes[], int length)
    {try {
    	if(gateReleaseKey != GameSettings.settingValues[9]) return null;
        // Only the low 8 bits of length are used, so at most 255 bytes are decoded, e.g. 300
        // becomes 44.
        int count = length & 0xff;
        // Each char takes at least one byte, so count chars is always enough room; byteWritten
        // ends as the number of chars produced.
        char chars[] = new char[count];
        byte newBytes[] = new byte[count];
        int offset = 0;
        int byteWritten = 0;
        for(System.arraycopy(bytes, 0, newBytes, 0, count); 
                offset < count;)
        {
            int byte0 = newBytes[offset] & 0xff;
            // Lead bytes 0x00-0x7F are one byte, 0xC0-0xDF start two and 0xE0-0xEF start three;
            // continuation bytes and 0xF0 upward as lead bytes throw.
            switch(byte0 >> 4)
            {
            default:
                throw new UTFDataFormatException();

            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                offset++;
                chars[byteWritten++] = (char)byte0;
                break;

            case 12:
            case 13:
                offset += 2;
                // Stops a sequence cut off by the end of the input from reading past count.
                if(offset > count)
                	throw new UTFDataFormatException();
                byte byte1 = newBytes[offset - 1];
                if((byte1 & 0xc0) != 128)
                	throw new UTFDataFormatException();
                // Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
                chars[byteWritten++] = (char)((byte0 & 0x1f) << 6 | 
                        byte1 & 0x3f);
                break;

            case 14:
                offset += 3;
                if(offset > count)
                	throw new UTFDataFormatException();
                byte1 = newBytes[offset - 2];
                byte byte2 = newBytes[offset - 1];
                if((byte1 & 0xc0) != 128 || (byte2 & 0xc0) != 128)
                	throw new UTFDataFormatException();
                chars[byteWritten++] = (char)((byte0 & 0xf) << 12 | 
                    (byte1 & 0x3f) << 6 | 
                    (byte2 & 0x3f) << 0);
                break;
            }
        }

        return new String(chars, 0, byteWritten);
  	}catch(Throwable e){throw sneakyThrow(e);}
    }

  synchronized void notifyListener(String s, String s1)
    {
	if(gateDialog != GameSettings.settingValues[10]) return;
  }

  private void drawPauseMenu()
  {
  	if(drawKey != GameSettings.settingValues[13]) return;
    String s[] = {
        "Bam 5 de tiep tuc", "Tiep tuc tro choi",
        "Giam am thanh cua chuong trinh tro chuyen",
        "Chat luong"
    };
    graphics.setClip(0, 0, rightEdge, bottomEdge);
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, rightEdge, bottomEdge);
    graphics.setColor(255, 0, 0);
    for(int j = 0; j < 4; j++)
      graphics.drawString(s[j], rightEdge / 2, bottomEdge / 2 - 48 + 24 * j, 17);

  }

  // rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
