package br.com.oi.tecnicovirtual;

class NotificationDAO {

    /**
     * Plain data holder; every field is a String and starts null.
     */
    String id;
    String title;
    String paragraph;
    String link;
    String buttonText;
    String buttonAction;
    String iconPath;
    String products;
}
