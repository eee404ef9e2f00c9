/*
 * Gathers public string constants naming service and command types; the class has no state or
 * methods. The values mix casing styles, and Java string equality is case-sensitive. Each value
 * must therefore be reproduced exactly rather than inferred from the constant's name.
 */
package com.ralvirix.common;

public class ServiceType {

    /**
     * The first seven values are PascalCase and equal the constant name with SERVICE_TYPE_ dropped
     * and underscores removed, e.g. SERVICE_TYPE_GENERAL_KG gives GeneralKg.
     */
    public static final String SERVICE_TYPE_DEFAULT_SERVICE = "DefaultService";
    public static final String SERVICE_TYPE_GENERAL_ADDVALUE = "GeneralAddvalue";
    public static final String SERVICE_TYPE_GENERAL_KG = "GeneralKg";
    public static final String SERVICE_TYPE_PERSONAL_TEACHER = "PersonalTeacher";
    public static final String SERVICE_TYPE_PERSONAL_STUDENT = "PersonalStudent";
    public static final String SERVICE_TYPE_PERSONAL_PARENT = "PersonalParent";
    public static final String SERVICE_TYPE_CORRECT_EXERCISE = "CorrectExercise";
    /**
     * From here values start lowercase. This one and the EVALUATION_ entries keep the name's words
     * in camelCase, but the CMD_ entries below do not all follow that pattern.
     */
    public static final String EXAMINATION_PERSONAL_STUDY = "examinationPersonalStudy";
    public static final String EXAMINATION_CLASS_STUDY = "examinationClassStudy";
    public static final String EVALUATION_CLASS_CORRECT_HISTORY = "evaluationClassCorrectHistory";
    public static final String EVALUATION_QUERY_CLASS_STUDENT = "evaluationQueryClassStudent";
    public static final String EVALUATION_CLASS_FORWARD_BACK_WARD = "evaluationClassForwardBackWard";
    public static final String EVALUATION_SCORE_SORT = "evaluationScoreSort";
    public static final String EVALUATION_HISTORY = "evaluationHistory";
    public static final String EVALUATION_HISTORY_SCORE_SORT = "evaluationHistoryScoreSort";
    public static final String EVALUATION_STUDY_DOWNLOAD = "evaluationStudyDownload";
    public static final String WRONG_BOOK = "wrongBook";
    public static final String WRONG_BOOK_DOWNLOAD = "wrongBookDownload";
    public static final String CLASS_INFO = "classInfo";
    public static final String USER_STATUS = "userStatus";
    public static final String ADD_INFO_TO_EXAMINATION = "addInfoToExamination";
    /**
     * These values are fully lowercase with the CMD_ prefix dropped, e.g.
     * CMD_SELECT_VISION_TEMPLATE is selectvisiontemplate.
     */
    public static final String CMD_SELECT_VISION_TEMPLATE = "selectvisiontemplate";
    public static final String CMD_ADD_VISION_TEMPLATE = "addvisiontemplate";
    public static final String ALONE_EXAMINATION_CORRECT = "aloneExaminationCorrect";
    public static final String VISION_PREPROCESS = "visionpreprocess";
    public static final String CMD_SCANNER_IMG = "scannerImg";
    public static final String CMD_SCANNER_IMG_ASYN = "scannerImgAsyn";
    public static final String CMD_CAST_TO_IMG = "castToImg";
    public static final String CMD_USER_INFO = "userInfo";
    public static final String CMD_USER_UPLOAD_IMG = "userUploadImg";
    /**
     * This value and its neighbour below are not a recasing of their constant names; copy the
     * literal as written.
     */
    public static final String CMD_USER_CREATE_QRCODE = "usercreateQRcore";
    public static final String CMD_USER_HISTORT_KNWLEDGE = "userHistoryKnowledge";
    /**
     * This value is PascalCase, and the next one adds a get prefix the name lacks.
     */
    public static final String CMD_STUDY_HISTORY = "StudyHistory";
    public static final String PERSONAL_STUDENT_JOB_LIST = "getPersonalStudentJobList";
    public static final String GET_LIST_ANSWER_SHEET = "getListAnswerSheet";
    public static final String ADD_ANSWER_SHEET = "addAnswerSheet";
    public static final String CMD_TYPE_ADD_QUESTION_INFO = "addQuestionInfo";
    public static final String CMD_TYPE_GET_QUESTION_INFO = "getQuestionInfo";
    public static final String CMD_TYPE_KG_VIEW = "kgView";
    public static final String CMD_TYPE_PRESENT_NODE = "presentnode";
    public static final String CMD_TYPE_ALL_ABOUT_KG = "allAboutKG";
    public static final String CMD_PRINT_SMALL_TICKET = "printSmallTicket";
    public static final String CMD_TYPE_COURSEWARE = "courseware";
}
