/*
 * Implements Scale by returning, for each readWeight call, the bytes one stream read delivered,
 * decoded as text with the platform charset. The private helpers work on byte arrays of ASCII
 * digits, '.', 'k' and 'g': testing for a nonzero digit, removing unit letters, reversing
 * characters and placing a decimal point in a digit string.
 */
package lt.telvodor.com.bluetoohinfoshow;

import java.io.IOException;
import java.io.InputStream;

public class ElectronicScales implements Scale {
    byte[] weight = new byte[16];
    int count = 0;
    char dat = '\0';
    boolean isKg = false;
    ReadListener readListener;
    boolean isInit = false;
    boolean isFinish = false;

    public Scale setReadListener(ReadListener readListener) {
        this.readListener = readListener;

        return null;
    }


    /**
     * 读取数据
     *
     * @param in
     * @return
     * @throws IOException
     */
    @Override
    public String readWeight(InputStream in) throws IOException {
        byte[] b = new byte[1024 * 4];
        // Blocks until data arrives and returns whatever is available, so one reading can span
        // several calls or one call can hold several. At end of stream read returns -1, and the
        // String constructor then throws; readData reports that as code 6.
        int n = in.read(b);
        return new String(b, 0, n);
    }

    /**
     * Drops '.', 'k' and 'g' bytes, then returns true if any byte left is neither ASCII '0' nor
     * zero. For example "00.50kg" leaves "0050" and gives true, while "0.00kg" leaves "000" and
     * gives false.
     */
    private boolean hasNonZeroDigit(byte[] weight) {
        boolean boo = false;
        int len = 0;
        for (int i = 0; i < weight.length; i++) {
            //46是.  107 是k 103是g
            if (weight[i] == 46 || weight[i] == 107 || weight[i] == 103)
                len++;
        }
        byte[] temp = new byte[weight.length - len];
        int k = 0;
        for (int i = 0; i < weight.length; i++) {
            //46是.  107 是k 103是g
            if (weight[i] != 46 && weight[i] != 107 && weight[i] != 103) {
                temp[k] = weight[i];
                k++;
            }
        }
        for (int i = 0; i < temp.length; i++) {
            if (temp[i] != 48 && temp[i] != 0) {
                boo = true;
                break;
            }
        }
        return boo;
    }

    /**
     * Reverses in place and returns the same array; the i <= temp test stops swapping past the
     * middle, so pairs are not swapped back.
     */
    private char[] reverse(char[] ch) {
        for (int i = 0; i < ch.length; i++) {
            int temp = ch.length - 1 - i;
            if (i <= temp) {
                char m = ch[i];
                char n = ch[temp];
                ch[i] = n;
                ch[temp] = m;
            }
        }
        return ch;
    }

    public interface ReadListener {
        void readWeight(double gross);
    }

    /**
     * Returns a copy without the 'k' and 'g' bytes and keeps '.', so "1.25kg" becomes "1.25".
     */
    private byte[] deleteElement(byte[] bytes) {
        //先遍历出 107 和 103 元素的个数
        int num = 0;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 107 || bytes[i] == 103) {
                num++;
            }
        }
        byte[] temp = new byte[bytes.length - num];
        int k = 0;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != 107 && bytes[i] != 103) {
                temp[k] = bytes[i];
                k++;
            }
        }
        return temp;
    }

    /**
     * 添加小数点
     *
     * @param weight
     * @return
     */
    private byte[] addDecimalPoint(byte[] weight, int len) {
        byte[] temp = new byte[weight.length + 2];
        if (len <= 4) {
            temp[0] = 48;
            temp[1] = 46;
            //将数据从两位开始放置
            for (int i = 0; i < len - 1; i++) {
                temp[i + 2] = weight[weight.length - len + 1 + i];

            }
        } else {
            for (int i = 0; i < len; i++) {
                //如果i>3 把数据赋值
                if (i > 3) {
                    temp[len - 1 - i] = weight[weight.length - i];
                } else if (i == 3) {
                    temp[len - 1 - i] = 46;
                } else {
                    temp[len - 1 - i] = weight[weight.length - 1 - i];

                }
            }
        }
        return temp;
    }

    /**
     * Builds text in a 16-byte buffer, so len must be at most 15. With len up to 4 the result is
     * "0." plus the first len bytes; "250" with len 3 gives "0.250". With a longer len the digits
     * fill from the right with the point before the last four, so "12345" with len 5 gives
     * "1.2345".
     */
    private String convertToKg(byte[] weight, int len) {
        byte[] temp = new byte[16];
        if (len <= 4) {
            temp[0] = 48;
            temp[1] = 46;
            for (int i = 0; i < len; i++) {
                temp[i + 2] = weight[i];
            }
        } else {
            int k = len;
            // 从末位向前填充,第五位放小数点
            for (int i = 0; i < len + 1; i++) {
                if (i < 4) {
                    temp[k] = weight[k - 1];
                } else if (i == 4) {
                    temp[k] = '.';
                } else {
                    temp[k] = weight[k];
                }
                k--;
            }
        }
        return new String(temp);
    }

}
