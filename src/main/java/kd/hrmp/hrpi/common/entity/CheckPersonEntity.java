/*
 * A platform user's identifying values (name, number, identity-card number, mail, phone), kept
 * while new employees are checked against existing users for clashes.
 */
package kd.hrmp.hrpi.common.entity;

public class CheckPersonEntity {

    private String name;

    private String number;

    private String cardNo;

    private String mail;

    private String phone;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
