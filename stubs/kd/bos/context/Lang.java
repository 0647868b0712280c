// Stand-in for the host platform (kd.bos): the languages a request can run in.
package kd.bos.context;

public enum Lang {
    zh_CN, zh_TW, en_US
}
