package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

/**
 * 充值界面
 */
public final class ChargePage extends BaseScreen {
    /**
     * 当前焦点的组件
     */
    private int focusIndex = 0;

    /**
     * 组件
     */
    private Widget[] items;

    /**
     * 充值金额
     */
    private OptionSelector amountItem = null;

    /**
     * 充值卡号
     */
    private PhoneField cardItem = null;
    /**
     * 充值密码
     */
    private PhoneField passwordItem = null;
    /**
     * 销售
     */
    private PhoneField saleItem = null;

    /**
     * 页类型1，年卡充值；2，神州行充值
     */
    private int pageType;
    /**
     * 请求数据
     */
    private byte[] requestBody = null;

    /**
     * 构造函数，可以指出是那种类型的充值
     *
     * @param parent   BaseScreen
     * @param pageType int
     */
    public ChargePage(BaseScreen parent, int pageType) {
        super(parent);
        this.pageType = pageType;
        confirmLabel = "充值";
        allowKeyboard = false;
        closing = true;
        if (this.pageType == 2) {
            items = new Widget[4];
            int[] tags = new int[] {
                    50, 100, 300, 500};
            String[] labels = new String[] {
                    "50元", "100元", "300元", "500元"};
            amountItem = new OptionSelector(tags, labels);
            items[0] = amountItem;
            //卡号
            cardItem = new PhoneField("卡号:", 17);
            items[1] = cardItem;
            //密码
            passwordItem = new PhoneField("密码:", 18);
            items[2] = passwordItem;
            saleItem = new PhoneField("销售:", 12);
            items[3] = saleItem;

            this.saleItem.setHint("_可以为空");
        } else {
            items = new Widget[3];
            //卡号
            cardItem = new PhoneField("卡号:", 11);
            items[0] = cardItem;
            //密码
            passwordItem = new PhoneField("密码:", 6);
            items[1] = passwordItem;
            saleItem = new PhoneField("销售:", 12);
            items[2] = saleItem;
            this.saleItem.setHint("_可以为空");
        }
        for (int i = 0; i < items.length; i++) {
            int top = (i + 1) * (barHeight + 4);
            items[i].setBounds(0, top, screenWidth, top + barHeight - 1);
        }
        items[0].setSelected(true);
        if (CommonUtil.running && (items[this.focusIndex] instanceof PhoneField)) {
            showDigitPad = true;
        } else {
            showDigitPad = false;
        }
    }

    /**
     * 绘制充值界面
     *
     * @param g Graphics
     */
    protected final void paintContent(Graphics g) {
        g.setFont(CommonUtil.font);
        g.setColor(CommonUtil.colorYellow);
        if (this.pageType == 1) {
            g.drawString("年卡充值", titleIconWidth, CommonUtil.lineSpacingTop, Graphics.TOP | Graphics.LEFT);
        } else if (this.pageType == 2) {
            g.drawString("神州行卡密充值", titleIconWidth, CommonUtil.lineSpacingTop, Graphics.TOP | Graphics.LEFT);
        }
        //显示全部组件
        for (int i = 0; i < items.length; i++) {
            items[i].paint(g);
        }
    }

    /**
     * 处理游戏按键业务
     *
     * @param key int
     */
    public final void onKeyPressed(int key) {
        //如果正在显示详情
        if (showDetail) {
            super.onKeyPressed(key);
            return;
        } else if (key == CommonUtil.keySoftLeft || key == '*') {
            //如果卡号为空
            if (cardItem.getLength() <= 0) {
                //显示一个错误
                BaseScreen.showMessage("卡号输入错误, 请重新输入!", this, 100);
                return;
            }
            //如果密码为空
            else if (passwordItem.getLength() <= 0) {
                //显示一个错误
                BaseScreen.showMessage("密码输入错误, 请重新输入!", this, 100);
                return;
            }
            //标记需要发送请求
            closing = false;
            if (pageType == 1) {
                //启动装载
                this.startLoader();
            } else if (pageType == 2) {
                //商家（商户）编号
                String merchantAcctId = "YOUR_MERCHANT_ACCT_ID";
                //密钥
                String key2 = "YOUR_MERCHANT_KEY";
                //编码
                String inputCharset = "1";
                //网关地址
                String bgUrl = "http://shop.example/product/99bill_Receive_WAP.aspx";
                //版本
                String version = "v2.0";
                //网关语言版本
                String language = "1";
                //签名类型
                String signType = "1";
                //买家姓名
                String payerName = "";
                //买家联系人类型
                String payerContactType = "1";
                //买家联系人
                String payerContact = "";
                //生成订单号,用户名+当前毫秒数
                String orderId = CommonUtil.userName
                        + System.currentTimeMillis();
                //订单金额,单位分
                String orderAmount = (amountItem.getSelectedValue() + "") +
                        "00";
                //支付方式
                String payType = "52";
                //卡号
                String cardNumber = cardItem.getText();
                //卡密码
                String cardPwd = passwordItem.getText();
                //全额标志,1
                String fullAmountFlag = "1";
                //创建一个日历
                Calendar calendar = Calendar.getInstance();

                //取出年份
                int y = calendar.get(Calendar.YEAR);

                //月份，从1开始
                int M = calendar.get(Calendar.MONTH) + 1;

                //日期
                int d = calendar.get(Calendar.DAY_OF_MONTH);

                //小时数
                int h = calendar.get(Calendar.HOUR_OF_DAY);

                //分钟
                int m = calendar.get(Calendar.MINUTE);

                //秒数
                int s = calendar.get(Calendar.SECOND);

                StringBuffer hashSBuffer = new StringBuffer();
                hashSBuffer.append(y).append(CommonUtil.padNumber(M, 2)).append(CommonUtil.padNumber(d, 2)).append(
                        CommonUtil.padNumber(h, 2)).
                        append(CommonUtil.padNumber(m, 2)).append(CommonUtil.padNumber(s, 2));
                //订单提交时间
                String orderTime = hashSBuffer.toString();

                //商品名称
                String productName = "mobileestock";
                //商品数量
                String productNum = "1";
                //商品代码
                String productId = "";
                //商品描述
                String productDesc = "";
                //扩展字段,用户名
                String ext1 = CommonUtil.userName;
                //扩展字段,销售
                String ext2 = saleItem.getText();

                //产品类型
                String productType = "";

                //字符串，存放商户用于数字签名的信息
                String hashData = "";

                //拼接待签名的参数，值为空的参数不参与签名
                hashData = appendParamIfSet(hashData, "inputCharset", inputCharset);
                hashData = appendParamIfSet(hashData, "bgUrl", bgUrl);
                hashData = appendParamIfSet(hashData, "version", version);
                hashData = appendParamIfSet(hashData, "language", language);
                hashData = appendParamIfSet(hashData, "signType", signType);
                hashData = appendParamIfSet(hashData, "merchantAcctId",
                        merchantAcctId); 	//商家（商户）编号

                hashData = appendParamIfSet(hashData, "payerName", UrlEncoder.encode(payerName));
                hashData = appendParamIfSet(hashData, "payerContactType",
                        payerContactType);
                hashData = appendParamIfSet(hashData, "payerContact", payerContact);

                hashData = appendParamIfSet(hashData, "orderId", orderId);
                hashData = appendParamIfSet(hashData, "orderAmount", orderAmount);
                hashData = appendParamIfSet(hashData, "payType", payType);
                hashData = appendParamIfSet(hashData, "cardNumber", cardNumber);
                hashData = appendParamIfSet(hashData, "cardPwd", cardPwd);
                hashData = appendParamIfSet(hashData, "fullAmountFlag",
                        fullAmountFlag);
                hashData = appendParamIfSet(hashData, "orderTime", orderTime);

                hashData = appendParamIfSet(hashData, "productName",
                        UrlEncoder.encode(productName));
                hashData = appendParamIfSet(hashData, "productNum", productNum);
                hashData = appendParamIfSet(hashData, "productId", productId);
                hashData = appendParamIfSet(hashData, "productDesc",
                        UrlEncoder.encode(productDesc));

                hashData = appendParamIfSet(hashData, "ext1", UrlEncoder.encode(ext1));
                hashData = appendParamIfSet(hashData, "ext2", UrlEncoder.encode(ext2));

                hashData = appendParamIfSet(hashData, "key", key2);

                //签名
                String signMsg = Signer.sign(hashData);

                //拼接请求参数
                String xmlMsg = "";

                //编码
                xmlMsg = appendParam(xmlMsg, "inputCharset", inputCharset);

                //网关地址
                xmlMsg = appendParam(xmlMsg, "bgUrl", bgUrl);

                xmlMsg = appendParam(xmlMsg, "version", version);

                //网关语言版本
                xmlMsg = appendParam(xmlMsg, "language", language);

                //签名类型
                xmlMsg = appendParam(xmlMsg, "signType", signType);

                //商家（商户）编号
                xmlMsg = appendParam(xmlMsg, "merchantAcctId", merchantAcctId); 	//商家（商户）编号

                //买家姓名
                xmlMsg = appendParam(xmlMsg, "payerName", payerName);
                //买家联系人类型
                xmlMsg = appendParam(xmlMsg, "payerContactType",
                        payerContactType);
                //买家联系人
                xmlMsg = appendParam(xmlMsg, "payerContact", payerContact);

                //订单号
                xmlMsg = appendParam(xmlMsg, "orderId", orderId);
                //订单金额
                xmlMsg = appendParam(xmlMsg, "orderAmount", orderAmount);
                //支付方式
                xmlMsg = appendParam(xmlMsg, "payType", payType);

                //卡号
                xmlMsg = appendParam(xmlMsg, "cardNumber", cardNumber);
                xmlMsg = appendParam(xmlMsg, "cardPwd", cardPwd);
                xmlMsg = appendParam(xmlMsg, "fullAmountFlag", fullAmountFlag);

                //订单提交时间
                xmlMsg = appendParam(xmlMsg, "orderTime", orderTime);
                //商品名称
                xmlMsg = appendParam(xmlMsg, "productName", productName);
                //商品数量
                xmlMsg = appendParam(xmlMsg, "productNum", productNum);
                //商品代码
                xmlMsg = appendParam(xmlMsg, "productId", productId);
                //商品描述
                xmlMsg = appendParam(xmlMsg, "productDesc", productDesc);

                //扩展字段1
                xmlMsg = appendParam(xmlMsg, "ext1", ext1);
                //扩展字段2
                xmlMsg = appendParam(xmlMsg, "ext2", ext2);

                //数字签名
                xmlMsg = appendParam(xmlMsg, "signMsg", signMsg);

                requestBody = xmlMsg.getBytes();
                //启动装载
                this.startLoader();
            }
        } //如果是上下键
        else if (key == CommonUtil.keyUp || key == CommonUtil.keyDown) {
            items[this.focusIndex].setSelected(false);
            //如果是向上键
            if (key == CommonUtil.keyUp) {
                //位置递减
                focusIndex--;
                //如果到打头了
                if (focusIndex < 0) {
                    //到末尾
                    focusIndex = items.length - 1;
                }
            } else {
                //位置前进一
                focusIndex++;
                //如果到末尾了
                if (focusIndex >= items.length) {
                    //到开头
                    focusIndex = 0;
                }
            }
            items[this.focusIndex].setSelected(true);
            if (CommonUtil.running && (items[this.focusIndex] instanceof PhoneField)) {
                showDigitPad = true;
            } else {
                showDigitPad = false;
            }
            //重绘组件
            MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
        } else {
            boolean repaint = items[this.focusIndex].handleKey(key);
            //重绘组件
            if (repaint) {
                MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
                return;
            }
            //如果是返回键
            if (key == CommonUtil.keySoftRight || key == '#') {
                //如果正在等待请求
                if (cancelOnly) {
                    //取消等待
                    cancelOnly = false;
                    //停止装载
                    stopLoader();
                    //需要重绘
                    MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
                    return;
                }
                if (CommonUtil.keyClear !=
                    0 || key == '#') {
                    //退出本界面
                    MainCanvas.instance.setScreen((BaseScreen) null);
                    return;
                }
                //如果焦点在卡号、密码组件，且文字长度为0
                if ((items[focusIndex] == cardItem && cardItem.getLength() == 0) ||
                    (items[focusIndex] == passwordItem &&
                    passwordItem.getLength() == 0)) {
                    //退出本界面
                    MainCanvas.instance.setScreen((BaseScreen) null);
                }
            }
        }
    }

    /**
     * 装入充值结果数据
     *
     * @param in DataInputStream
     */
    public final boolean load(DataInputStream in,
                              LoadState result) {
        try {

            //不再等待
            cancelOnly = false;
            //如果还没装载好
            if (!result.done) {
                if (pageType == 1) {
                    //取出结果码
                    int resultCode = in.readInt();
                    //读取结果字串
                    String resultString = CommonUtil.readString(in);
                    //如果充值成功
                    if (resultCode == 0) {
                        //显示成功界面
                        MainCanvas.instance.setScreen(new MessagePage(this, 500,
                                resultString));

                    } else {
                        //显示失败界面
                        MainCanvas.instance.setScreen(new MessagePage(this, 501,
                                resultString));

                    }
                } else {
                    String resultString = "";
                    int byteSize = 1024;
                    byte[] tmpData = new byte[byteSize];

                    int offset = 0;
                    int read = 0;

                    // read data from APPENDING to temp
                    while ( (offset < tmpData.length) &&
                           ( (read = in.read(tmpData, offset, tmpData.length - offset)) > 0)) {
                        // update length of data in temp
                        offset += read;
                    }

                    // bytes read into temp
                    int tmpSize = offset;
                    byte[] tmpBytes = tmpData;

                    //StringBuffer to store converted UTF-16 String data.
                    StringBuffer strBuffer = new StringBuffer();

                    // Index in tmpBytes to track each byte and convert to
                    // char/unicode.
                    int skipByte = 0;

                    //Loop through the entire tmpBytes variable to convert
                    //each Multi-byte character to a single char in Unicode.
                    while (skipByte < tmpSize) {
                        int noOfBytes = utf8SeqLength(tmpBytes[skipByte]);

                        //Invalid unicode character.
                        if (noOfBytes == -1) {
                            //Skip it and continue to parse the next byte.
                            skipByte++;
                            continue;
                        } else { //noOfBytes 0, 2 - 6

                            char unicodeC;
                            if (noOfBytes == 0) { //Just a normal ASCII character.
                                //ASCII simply typecast to char.
                                unicodeC = (char) tmpBytes[skipByte];
                                //Move on to the next byte.
                                skipByte++;
                            } else {
                                //Multi-Byte Unicode PART.

                                unicodeC = decodeUtf8Char(tmpBytes, skipByte,
                                        noOfBytes);

                                //Skip the number of bytes that make-up the unicode char just parsed.
                                skipByte += noOfBytes;
                            }

                            //Append the converted char to the final list.
                            strBuffer.append(unicodeC);

                        }
                    }

                    //String buffered from multi-byte to UTF-16 Unicode
                    //string.
                    resultString = strBuffer.toString();
                    int beginIndex = 0, endIndex = 0, padding = 1;
                    if (CommonUtil.recordCount == 0) {
                        beginIndex = resultString.indexOf("\u0003");
                        endIndex = resultString.indexOf("&");
                    } else {
                        beginIndex = resultString.indexOf("<p>");
                        endIndex = resultString.indexOf("<br/>");
                        padding = 3;
                    }
                    if (beginIndex > 0 && endIndex > 0) {
                        resultString = resultString.substring(beginIndex +
                                padding, endIndex);
                    }
                    resultString += "\n" +
                            "操盘手提示：支付请求已提交，稍候我们会以短信通知您支付结果，请注意查收，感谢您订购操盘手软件！";
                    //显示结果界面
                    MainCanvas.instance.setScreen(new MessagePage(this, 101,
                            resultString));

                }

                //可以关闭本界面了
                closing = true;
                //数据装载完毕
                result.done = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * 保存请求数据，年卡充值为用户名、卡号、密码
     *
     * @param out DataOutputStream
     */
    public final void save(DataOutputStream out) {
        try {
            if (pageType == 1) {
                CommonUtil.writeString(out, CommonUtil.userName);
                //卡号
                CommonUtil.writeString(out, cardItem.getText());
                CommonUtil.writeString(out, passwordItem.getText());

            } else {
                out.write(requestBody);
            }
            cancelOnly = true;
            //屏幕逻辑改变，需要重绘界面
            MainCanvas.instance.repaintArea(0, 0, screenWidth,
                                            screenHeight);
        } catch (Exception ex) {
        }
    }

    /**
     * 取得请求数据的大小
     *
     * @return int
     */
    public final int getKind() {
        if (pageType == 1) {
            return CommonUtil.stringDataSize(CommonUtil.userName) +
                    CommonUtil.stringDataSize(cardItem.getText()) +
                    CommonUtil.stringDataSize(passwordItem.getText());
        } else if (pageType == 2) {
            return requestBody.length;
        }
        return 0;
    }

    /**
     * 取得请求类型，不需要发送请求时为0
     *
     * @return short
     */
    public final short getRequestType() {
        if (closing) {
            return 0;
        }
        return 1203;
    }

    /**
     * 取得本页的类型
     *
     * @return int
     */
    public final short getType() {
        if (pageType == 1) {
            return 2;
        } else if (pageType == 2) {
            return 3;
        }
        return 0;
    }

    /**
     * 是否可以退出本页面
     *
     * @return boolean
     */
    public final boolean canExit() {
        return false;
    }

    /**
     * 处理从触摸屏传来的触摸动作
     *
     * @param pointerX 触摸的x坐标
     * @param pointerY 触摸的y坐标
     * @return 处理了本次动作，返回TRUE，否则返回FALSE
     */
    protected final boolean handlePointerUp(int pointerX, int pointerY) {
        if (super.handlePointerUp(pointerX, pointerY)) {
            return true;
        }
        int tapped = -1;
        //从列表里面找到点击的那一个
        for (int i = 0; i < this.items.length; i++) {
            if (pointerY > this.items[i].bounds.top &&
                pointerY < this.items[i].bounds.bottom) {
                tapped = i;
                break;
            }
        }
        //如果找到了点击的组件
        if (tapped >= 0) {
            if (this.items[this.focusIndex] == this.amountItem) {
                if (pointerX < barHeight) {
                    this.onKeyPressed(CommonUtil.keyLeft);
                } else if (pointerX > screenWidth - barHeight) {
                    this.onKeyPressed(CommonUtil.keyRight);
                }
            }
            //切换选中组件
            if (this.focusIndex != tapped) {
                //旧组件取消选择
                this.items[this.focusIndex].setSelected(false);
                //新的组件
                this.focusIndex = tapped;
                //新组件选择
                this.items[this.focusIndex].setSelected(true);
                //如果是电话号码输入框，显示数字键盘
                if (CommonUtil.running && (items[this.focusIndex] instanceof PhoneField)) {
                    showDigitPad = true;
                } else {
                    showDigitPad = false;
                }
                MainCanvas.instance.repaintArea(0, 0, screenWidth,
                                                screenHeight);
            }

            return true;
        }
        return false;

    }

    private static String appendParam(String s, String key, String value) {
        String ret;
        if (s != "") {
            ret = s + "&" + key + "=" + value;
        } else {
            ret = key + "=" + value;
        }
        return ret;
    }

    private static String appendParamIfSet(String s, String key, String value) {
        if (!s.equals("")) {
            if (!value.equals("")) {
                s = s + "&" + key + "=" + value;
            }
        } else {
            if (!value.equals("")) {
                s = key + "=" + value;
            }
        }
        return s;
    }

    /**
     * @param startByte The first byte of this current unicode character in
     *        the input array of bytes.
     * @param noOfBytes The total number of bytes that in the utf-8 that make
     *        up this character.
     *
     * @return The actual unicode character derived from the sequence
     *         of bytes that represent it in utf-8 format.
     */
    private static char decodeUtf8Char(byte[] tmpBytes, int startByte,
                                       int noOfBytes) {

        //Just a normal single-byte character.
        if (noOfBytes == 0) {
            return (char) tmpBytes[startByte];
        }

        //Character resulted from decoding utf-8 stored in UTF-16
        //notation of Java.
        int utf16Char = 0;
        //The initial byte in MB-UTF-8.
        byte initB = tmpBytes[startByte];
        //To track each byte starting from the last.
        int seqByteIndex = startByte + noOfBytes - 1;
        //The number of bits to be SHL << for each byte.
        int bitsToShiftImmediate = 0;
        //Extract the work portion of the leading byte (width determined
        //dynamically using bit-masking).
        byte trailingByte = (byte) (initB & ( (1 << ( (7 - noOfBytes))) - 1));

        while (seqByteIndex > startByte) {
            //Extract the workable first 6 bits from the trailing
            //byte of the MB-UTF-8 string, shift it left by #bits,
            //and add to the final value.
            utf16Char |= ( (tmpBytes[seqByteIndex] & 0x3F) << bitsToShiftImmediate);

            seqByteIndex--;
            //Increment the shift needed for each trailing byte.
            bitsToShiftImmediate += 6;

        }

        //Get the final UTF-16 converted number.
        utf16Char |= (trailingByte << bitsToShiftImmediate);

        return (char) utf16Char;
    }

    /**
     * Returns the length in bytes of a UTF-8 sequence in stream.
     * @param startByte The byte from a UTF-8 stream which is the first byte
     *                  of the UTF-8 sequence.
     *
     * @return 0 for a single-byte character, the number of bytes of a
     *         multi-byte sequence, or -1 for a zero or invalid byte.
     */
    private static int utf8SeqLength(byte startByte) {
        int seqSize = 0;

        //A zero byte is skipped.
        if (startByte == 0) {
            return -1;
        }
        //Count the leading 1 bits starting from the highest bit.
        for (int bit = 7; bit >= 0 && ((startByte >> bit) & 1) == 1; bit--) {
            seqSize++;
        }
        //A continuation byte or more than 6 leading ones is invalid.
        if (seqSize <= 6 && seqSize != 1) {
            return seqSize;
        }
        return -1;
    }
}
