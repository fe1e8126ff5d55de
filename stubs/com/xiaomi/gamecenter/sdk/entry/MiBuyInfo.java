// Stand-in for the Xiaomi game-center SDK's purchase order.
package com.xiaomi.gamecenter.sdk.entry;

/**
 * Plain holder for a purchase's order id, product code and count.
 */
public class MiBuyInfo {
    private String m_cpOrderId;
    private String m_productCode;
    private int m_count;

    public void setCpOrderId(String cpOrderId) {
        m_cpOrderId = cpOrderId;
    }

    public String getCpOrderId() {
        return m_cpOrderId;
    }

    public void setProductCode(String productCode) {
        m_productCode = productCode;
    }

    public String getProductCode() {
        return m_productCode;
    }

    public void setCount(int count) {
        m_count = count;
    }

    public int getCount() {
        return m_count;
    }
}
