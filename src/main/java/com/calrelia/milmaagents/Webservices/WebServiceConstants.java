package com.calrelia.milmaagents.Webservices;

//This is class is set the url for connect the service

public  class WebServiceConstants {
    /* Here the you must set your service path like the following
     1. url for login service : base_url +"login"
     where base_url variable expose the base url for the service.
    */
    // app version
    public static final String APP_VERSION = "2.4";

    /**
     * Every URL constant below is built from this value once, when the class initialises. Because
     * baseUrl is not final, those constants are not compile-time constants, and changing baseUrl
     * later would not update them. Endpoint paths are appended directly, so this value must end
     * with a slash. The Java system property "milma.baseUrl" overrides the default given here.
     */
    private static String baseUrl = System.getProperty("milma.baseUrl", "https://mobile.dairy-agents.example/api/");

    /**
     * login service url
     **/
    public static final String LOGIN_URL = baseUrl + "login";
    /**
     * myledger service url
     **/
    public static final String BALANCE_URL = baseUrl + "myledger";
    /**
     * profile service url
     **/
    public static final String PROFILE_URL = baseUrl + "myprofile";
    /**
     * user service url
     **/
    public static final String USER_URL = baseUrl + "user";
    /**
     * Changepassword service url
     **/
    public static final String CHANGEPWD_URL = baseUrl + "changeauthpassword";
    /**
     * Signup service url
     **/
    public static final String SIGNUP_URL = baseUrl + "signup";
    /**
     * validateotp service url
     **/
    public static final String OTP_URL = baseUrl + "validateotp";
    /**
     * changepassword service url
     **/
    public static final String OTPPWD_URL = baseUrl + "changepassword";
    /**
     * products service url
     **/
    public static final String PRODUCTS_URL = baseUrl + "products";
    /**
     * invoicedetails service url
     **/
    public static final String INVOICE_URL = baseUrl + "invoicedetails";
    /**
     * product details service url
     **/
    public static final String PRDDETAILS_URL = baseUrl + "product/details";
    /**
     * addtocart service url
     **/
    public static final String ADDCART_URL = baseUrl + "addtocart";
    /**
     * viewcart service url
     **/
    public static final String VIEWCART_URL = baseUrl + "viewcart";
    /**
     * settings service url
     **/
    public static final String SETTINGS_URL = baseUrl + "settings";
    /**
     * deletecart service url
     **/
    public static final String DELETECART_URL = baseUrl + "deletecart";


    /**
     * updatecart service url
     **/
    public static final String UPDATECART_URL = baseUrl + "updatecart";

    /**
     * place order service url
     **/
    public static final String PLACE_ORDER_URL = baseUrl + "placeorder";

    /**
     * getcart service url
     **/
    public static final String GETCART_URL = baseUrl + "getcart";

    /**
     * bills service url
     **/
    public static final String BILL_URL = baseUrl + "bills";

    /**
     * myorders service url
     **/
     public static final String MYORDERS_URL = baseUrl + "myorders";
     /**
     * orderdetail service url
     **/
     public static final String ORDERDETAILS_URL = baseUrl + "orderdetails";
     /**
     * cancelorder detail service url
     **/
     public static final String DELETEORDERDETAIL_URL = baseUrl + "cancelorderdetail";
     /**
     * deleteorder service url
     **/
     public static final String DELETEORDER_URL = baseUrl + "cancelorder";
     /**
     * updateorderdetail service url
     **/
     public static final String UPDATEORDERDETAIL_URL = baseUrl + "updateorderdetail";
     /**
     * addproduct to order service url
     **/
     public static final String ADDPRODUCT_URL = baseUrl + "addproducttoorder";
     /**
     * order search service url
     **/
     public static final String ORDERSEARCH_URL = baseUrl + "orderdetails";
     /**
     * savedproducts service url
     **/
     public static final String SAVEDPROD_URL = baseUrl + "savedproducts";
     /**
     * updateorder remarks service url
     **/
     public static final String UPDATE_REMARKS_URL = baseUrl + "updateorderremarks";
     /**
     * logout service url
     **/
     public static final String LOGOUT_URL = baseUrl + "logout";

     /**
     * payment initiate service url
     **/
     public static final String PAY_INIT = baseUrl + "initiatepayment";

     /**
     * payment transactions service url
     **/
     public static final String PAY_TRANSACTIONS = baseUrl + "transactionhistory";

     /**
     * payment service url
     **/
     public static final String PAY_URL = baseUrl + "paymentform";
    /**
     * Timeout setting constants for client
     **/
    public static final int CONNECTION_TIMEOUT = 15000;
    /**
     * Both values are in milliseconds, so 15000 is 15 seconds. CONNECTION_TIMEOUT is used as the
     * connect timeout of each HttpURLConnection and as the per-attempt timeout in the Volley retry
     * policies. READ_TIMEOUT is the read timeout of each HttpURLConnection.
     */
    public static final int READ_TIMEOUT = 15000;

}
