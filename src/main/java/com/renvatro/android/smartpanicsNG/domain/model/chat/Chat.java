package com.renvatro.android.smartpanicsNG.domain.model.chat;

/**
 * A chat room of the account (table getSmartpanicChats: status 1 = open, idEnable "1" = the user
 * may write) or one message of a room (table chat_mensajes: idUser, nameUser, message, date).
 */
public class Chat {
    private String idRoom;
    private String nameUser;
    private String date;
    private String idEnable;
    private int status;
    private String idUser;
    private String message;

    public Chat(String idRoom, String idUser, String nameUser, String message, String date) {
        this.idRoom = idRoom;
        this.idUser = idUser;
        this.nameUser = nameUser;
        this.message = message;
        this.date = date;
    }

    public String getIdRoom() {
        return idRoom;
    }

    public String getNameUser() {
        return nameUser;
    }

    public String getDate() {
        return date;
    }

    public String getIdEnable() {
        return idEnable;
    }

    public int getStatus() {
        return status;
    }

    public String getIdUser() {
        return idUser;
    }

    public String getMessage() {
        return message;
    }
}
