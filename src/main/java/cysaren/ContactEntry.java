/*
 * Holds one company's name text, its pinyin and its phone number; toString joins the three into
 * one labeled line.
 */
package cysaren;

/**
 * 证券公司联系人条目 - 存储证券公司的拼音、名称和电话
 */
final class ContactEntry {
    String text;   // 公司名称文本
    String pinyin; // 公司名称拼音
    String tel;    // 联系电话

    ContactEntry(BrokerListScreen brokerListScreen) {
    }

    public final String toString() {
        return "PingYin : " + this.pinyin + "  Text : " + this.text + "  Tel : " + this.tel;
    }
}
