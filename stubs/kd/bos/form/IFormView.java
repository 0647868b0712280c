// Stand-in for the host platform (kd.bos): a shown form; the host part gives its show parameter.
package kd.bos.form;

public interface IFormView {

    FormShowParameter getFormShowParameter();
}
